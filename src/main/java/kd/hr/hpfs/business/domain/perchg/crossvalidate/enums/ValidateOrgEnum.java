/*
 * Defines the allowed codes for which assignments a cross-transaction check covers, and lets
 * callers check a raw code string against them before using it.
 */
package kd.hr.hpfs.business.domain.perchg.crossvalidate.enums;

import java.util.Arrays;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 *<p>
 * 校验组织枚举
 *<p/>
 */
public enum  ValidateOrgEnum {
    VALIDATE_APPOINTED_ORG("1", "校验员工所有任职"),
    VALIDATE_ALL_ORG("0", "校验员工所有任职");

    private final String code;

    private final String name;

    ValidateOrgEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }
    /**
     * 获取编码
     *
     * @return 返回编码
     */
    public String getCode() {
        return this.code;
    }

    /**
     * 判断传入的code是否存在
     *
     * @param code 校验的code
     * @return true，存在
     **/
    public static boolean codeExist(String code) {
        // Compares the given string with every constant's code, so only "1" and "0" are accepted;
        // the name text is never consulted.
        String res = Arrays.stream(values()).map(ValidateOrgEnum::getCode).filter(rowCode -> HRStringUtils.equals(code, rowCode)).findAny().orElse(null);
        return res != null;
    }
}
