// Stand-in of the platform class kd.hr.hbp.business.servicehelper.HRBaseServiceHelper: data access for one entity on the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import standin.Reads;
import standin.Store;

/**
 * Reads and writes rows of the entity named at construction through the in-memory store.
 * Selected-field queries and the queryOne overloads go to Reads.query, the original-row methods go
 * to Reads.queryOriginal, and full-object loads and isExists go to Reads.load. first() turns an
 * empty result into null. Saves go to Store.save one row at a time, and the update methods save in
 * the same way. count reads the entity name passed to it, not the one this helper holds.
 */
public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    private static QFilter[] byPk(Object pk) {
        return new QFilter[]{new QFilter("id", "=", pk)};
    }

    private static QFilter[] byPks(Object[] pks) {
        return new QFilter[]{new QFilter("id", "in", Arrays.asList(pks))};
    }

    private static DynamicObject first(DynamicObject[] rows) {
        return rows.length == 0 ? null : rows[0];
    }

    // ---- selected fields -----------------------------------------------------------------

    public DynamicObject[] query(String select, QFilter[] filters) {
        return Reads.query(entityName, select, filters, null, 0, -1);
    }

    public DynamicObject[] query(String select, QFilter[] filters, String orderBy) {
        return Reads.query(entityName, select, filters, orderBy, 0, -1);
    }

    public DynamicObject[] query(String select, QFilter[] filters, String orderBy, int top) {
        return Reads.query(entityName, select, filters, orderBy, 0, top);
    }

    public DynamicObject queryOne(String select, QFilter[] filters) {
        return first(Reads.query(entityName, select, filters, null, 0, 1));
    }

    public DynamicObject queryOne(String select, QFilter[] filters, String orderBy) {
        return first(Reads.query(entityName, select, filters, orderBy, 0, 1));
    }

    public DynamicObject queryOne(String select, Object pk) {
        return first(Reads.query(entityName, select, byPk(pk), null, 0, 1));
    }

    /** The full object with its entries, or null. */
    public DynamicObject queryOne(Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject loadOne(String select, QFilter filter) {
        return queryOne(select, new QFilter[]{filter});
    }

    public DynamicObject loadOne(String select, Object pk) {
        return queryOne(select, pk);
    }

    public DynamicObject loadOne(Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject[] load(String select, QFilter[] filters) {
        return query(select, filters);
    }

    // ---- flat original rows --------------------------------------------------------------

    public DynamicObject queryOriginalOne(String select, QFilter[] filters) {
        DynamicObjectCollection rows = Reads.queryOriginal(entityName, select, filters, null, 0, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] queryOriginalArray(String select, QFilter[] filters) {
        return Reads.queryOriginal(entityName, select, filters, null, 0, -1).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String select, QFilter[] filters) {
        return Reads.queryOriginal(entityName, select, filters, null, 0, -1);
    }

    // ---- full objects --------------------------------------------------------------------

    public DynamicObject loadSingle(Object pk) {
        return first(Reads.load(entityName, byPk(pk), null, 0, 1));
    }

    public DynamicObject loadDynamicObject(QFilter... filters) {
        return first(Reads.load(entityName, filters, null, 0, 1));
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Reads.load(entityName, filters, null, 0, -1);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return Reads.load(entityName, byPks(pks), null, 0, -1);
    }

    public boolean isExists(QFilter[] filters) {
        return Reads.load(entityName, filters, null, 0, 1).length > 0;
    }

    public int count(String entityName, QFilter[] filters) {
        return Reads.load(entityName, filters, null, 0, -1).length;
    }

    /** A new object of the entity with defaults and empty entries; id 0 until saved. */
    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    // ---- writing -------------------------------------------------------------------------

    public Object[] save(DynamicObject[] objects) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject object : objects) {
            pks.add(Store.save(object));
        }
        return pks.toArray();
    }

    public Object[] save(DynamicObjectCollection objects) {
        return save(objects.toArray(new DynamicObject[0]));
    }

    public Object saveOne(DynamicObject object) {
        return Store.save(object);
    }

    public Object[] update(DynamicObject[] objects) {
        return save(objects);
    }

    public void updateDataOne(DynamicObject object) {
        Store.save(object);
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject row : Reads.load(entityName, filters, null, 0, -1)) {
            Store.delete(entityName, row.getPkValue());
        }
    }
}
