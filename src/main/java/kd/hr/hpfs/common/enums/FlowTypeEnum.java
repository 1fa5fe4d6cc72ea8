/*
 * Flow types of a department-employee change entry and of a person-flow row. "0" is kept for an
 * entry with no flow.
 */
package kd.hr.hpfs.common.enums;

public enum FlowTypeEnum {

    // 流入
    IN("1"),
    // 流出
    OUT("2");

    private final String value;

    FlowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
