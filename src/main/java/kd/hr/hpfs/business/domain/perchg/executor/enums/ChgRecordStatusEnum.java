/*
 * Maps status codes of change-record entries to operation codes and back. Each constant pairs a
 * status code with an operation code. getCodeByOperation finds the constant whose operation
 * matches the given value.
 */
package kd.hr.hpfs.business.domain.perchg.executor.enums;

import java.util.Arrays;

import kd.hr.hbp.common.util.HRStringUtils;

public enum ChgRecordStatusEnum {

    // 已更改
    CHANGED("1", ""),
    // 已提交
    SUBMITTED("0", "1010"),
    // 待生效
    TO_EFFECT("2", "1020"),
    // 已终止
    TERMINATED("3", "1040");

    private final String code;
    private final String operation;

    ChgRecordStatusEnum(String code, String operation) {
        this.code = code;
        this.operation = operation;
    }

    public String getCode() {
        return code;
    }

    public String getOperation() {
        return operation;
    }

    /**
     * Operation codes are distinct across the constants, so findAny matches at most one constant.
     * Returns null when no constant matches.
     */
    public static String getCodeByOperation(String operation) {
        return Arrays.stream(ChgRecordStatusEnum.values())
                .filter(row -> HRStringUtils.equals(operation, row.getOperation()))
                .findAny()
                .map(ChgRecordStatusEnum::getCode)
                .orElse(null);
    }

}
