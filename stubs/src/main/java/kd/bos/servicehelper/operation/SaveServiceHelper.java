// Stand-in of the platform class kd.bos.servicehelper.operation.SaveServiceHelper: saves objects into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            pks[i] = Store.save(objects[i]);
        }
        return pks;
    }
}
