// Stand-in of the platform class kd.bos.servicehelper.QueryServiceHelper: flat queries on the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Reads;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String select, QFilter[] filters) {
        return Reads.queryOriginal(entityName, select, filters, null, 0, -1);
    }

    public static DynamicObjectCollection query(String entityName, String select, QFilter[] filters, String orderBy) {
        return Reads.queryOriginal(entityName, select, filters, orderBy, 0, -1);
    }

    public static DynamicObjectCollection query(String entityName, String select, QFilter[] filters, String orderBy, int top) {
        return Reads.queryOriginal(entityName, select, filters, orderBy, 0, top);
    }

    public static DynamicObject queryOne(String entityName, String select, QFilter[] filters) {
        DynamicObjectCollection rows = Reads.queryOriginal(entityName, select, filters, null, 0, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return Reads.load(entityName, filters, null, 0, 1).length > 0;
    }
}
