// Stand-in of the platform class kd.sdk.hr.hrpi.common.enums.EmployeeModelConfigTypeEnum: employee-model configuration types.
package kd.sdk.hr.hrpi.common.enums;

public enum EmployeeModelConfigTypeEnum {
    ASSIGNMENT_ATTACH_MODEL("2");

    private final String code;

    EmployeeModelConfigTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
