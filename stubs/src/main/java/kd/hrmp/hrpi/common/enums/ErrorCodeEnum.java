// Stand-in of the platform class kd.hrmp.hrpi.common.enums.ErrorCodeEnum: error codes of person-file service results.
package kd.hrmp.hrpi.common.enums;

public enum ErrorCodeEnum {
    VALIDATE_FAILED("400");

    private final String code;

    ErrorCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
