// Stand-in of the platform class kd.bos.servicehelper.BusinessDataServiceHelper: loads and creates objects on the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import standin.Reads;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String select, QFilter[] filters) {
        return Reads.query(entityName, select, filters, null, 0, -1);
    }

    /** One page of objects: page index from 0, page size rows. */
    public static DynamicObject[] load(String entityName, String select, QFilter[] filters, String orderBy,
                                       int pageIndex, int pageSize) {
        return Reads.query(entityName, select, filters, orderBy, pageIndex * pageSize, pageSize);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String select) {
        DynamicObject[] rows = Reads.query(entityName, select, new QFilter[]{new QFilter("id", "=", pk)}, null, 0, 1);
        return rows.length == 0 ? null : rows[0];
    }

    /** The objects by pk (the store is the cache). */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : Reads.load(entityName, filters, null, 0, -1)) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }
}
