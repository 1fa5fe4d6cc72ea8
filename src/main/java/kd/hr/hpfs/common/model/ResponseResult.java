/*
 * Reply of a service call, serialised to JSON by its getters: success, code ("200" ok, "400"
 * business error, "500" server error), message and data. success, bizError and serverError fill
 * it and return it.
 */
package kd.hr.hpfs.common.model;

import java.io.Serializable;

public class ResponseResult implements Serializable {

    private static final long serialVersionUID = 5166230497416318772L;

    private boolean success;

    private String code;

    private String message;

    private Object data;

    public ResponseResult success(Object data) {
        return fill(true, "200", null, data);
    }

    public ResponseResult bizError(String message) {
        return fill(false, "400", message, null);
    }

    public ResponseResult serverError(String message) {
        return fill(false, "500", message, null);
    }

    private ResponseResult fill(boolean success, String code, String message, Object data) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.data = data;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
