// Stand-in of the platform class kd.bos.entity.validate.ValidateResultCollection: the validation messages of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidateResultCollection {
    private final List<IOperateInfo> errors = new ArrayList<>();

    public List<IOperateInfo> getAllErrorInfo() {
        return errors;
    }
}
