// Stand-in of the platform SDK class kd.sdk.hr.hpfs.utils.ChgUtils: change-record helpers; operations hand on to OperationServiceHelper.
package kd.sdk.hr.hpfs.utils;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ChgUtils {

    public static OperationResult executeOperate(Object[] pks, String entityNumber, String operationKey) {
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, pks, OperateOption.create());
    }

    public static OperationResult executeOperate(DynamicObject[] objects, String operationKey) {
        String entityNumber = objects.length == 0 ? null : objects[0].getDataEntityType().getName();
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, objects, OperateOption.create());
    }
}
