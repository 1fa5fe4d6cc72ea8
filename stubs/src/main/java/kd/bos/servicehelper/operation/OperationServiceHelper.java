// Stand-in of the platform class kd.bos.servicehelper.operation.OperationServiceHelper: runs "save" and "delete" on the store; other operations are recorded.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import standin.Recorder;
import standin.Store;

/**
 * Only "save" and "delete" touch the store here; any other operation key changes nothing and is
 * reported as a success, unlike the platform, which runs the named operation.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objects,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        List<Object> pks = new ArrayList<>();
        for (DynamicObject object : objects) {
            try {
                if ("save".equals(operationKey)) {
                    pks.add(Store.save(object));
                } else {
                    pks.add(object.getPkValue());
                    if ("delete".equals(operationKey)) {
                        Store.delete(entityNumber, object.getPkValue());
                    }
                }
            } catch (RuntimeException e) {
                result.getAllErrorInfo().add(new OperateErrorInfo(operationKey, e.getMessage(), object.getPkValue()));
            }
        }
        result.setSuccessPkIds(pks);
        if (!result.getAllErrorInfo().isEmpty()) {
            result.setSuccess(false);
            result.setMessage(result.getAllErrorInfo().get(0).getMessage());
        }
        record(operationKey, entityNumber, pks, result);
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        List<Object> ids = new ArrayList<>(List.of(pks));
        if ("delete".equals(operationKey)) {
            ids.forEach(pk -> Store.delete(entityNumber, pk));
        }
        result.setSuccessPkIds(ids);
        record(operationKey, entityNumber, ids, result);
        return result;
    }

    private static void record(String operationKey, String entityNumber, List<Object> pks, OperationResult result) {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("operation", operationKey);
        detail.put("entity", entityNumber);
        detail.put("ids", pks);
        detail.put("success", result.isSuccess());
        Recorder.record("operation", detail);
    }
}
