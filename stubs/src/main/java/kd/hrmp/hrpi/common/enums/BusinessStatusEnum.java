// Stand-in of the platform class kd.hrmp.hrpi.common.enums.BusinessStatusEnum: business status codes of person-file rows.
package kd.hrmp.hrpi.common.enums;

public enum BusinessStatusEnum {
    BUSINESS_EXPIRED("2");

    private final String code;

    BusinessStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
