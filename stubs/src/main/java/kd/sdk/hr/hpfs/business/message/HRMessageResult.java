// Stand-in of the platform class kd.sdk.hr.hpfs.business.message.HRMessageResult: success flag and error text of a send.
package kd.sdk.hr.hpfs.business.message;

public class HRMessageResult {
    private final boolean success;
    private final String errorMsg;

    private HRMessageResult(boolean success, String errorMsg) {
        this.success = success;
        this.errorMsg = errorMsg;
    }

    public static HRMessageResult ok() {
        return new HRMessageResult(true, null);
    }

    public static HRMessageResult fail(String errorMsg) {
        return new HRMessageResult(false, errorMsg);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
