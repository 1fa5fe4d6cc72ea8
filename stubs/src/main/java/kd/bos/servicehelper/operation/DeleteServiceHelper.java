// Stand-in of the platform class kd.bos.servicehelper.operation.DeleteServiceHelper: deletes rows of the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Reads;
import standin.Store;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : Reads.load(entityName, filters, null, 0, -1)) {
            count += Store.delete(entityName, row.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
