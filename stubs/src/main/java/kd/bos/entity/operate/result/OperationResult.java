// Stand-in of the platform class kd.bos.entity.operate.result.OperationResult: the outcome of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success = true;
    private String message;
    private ValidateResultCollection validateResult = new ValidateResultCollection();
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success && allErrorInfo.isEmpty() && validateResult.getAllErrorInfo().isEmpty();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResultCollection validateResult) {
        this.validateResult = validateResult;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) {
        this.allErrorInfo = allErrorInfo;
    }

    /** The errors of the operation and of its validation together. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> infos = new ArrayList<>(allErrorInfo);
        infos.addAll(validateResult.getAllErrorInfo());
        return infos;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + isSuccess() + ", message=" + message + ", ids=" + successPkIds + "}";
    }
}
