// Stand-in of the platform class kd.bos.entity.operate.result.OperateErrorInfo: an error of an operation on one object.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {
    private final String title;
    private final String message;
    private final Object pkValue;

    public OperateErrorInfo(String title, String message, Object pkValue) {
        this.title = title;
        this.message = message;
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String toString() {
        return message;
    }
}
