// Stand-in of the platform interface kd.bos.entity.operate.result.IOperateInfo: one message of an operation.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    String getTitle();

    Object getPkValue();
}
