/*
 * Generic static entry points that the entity-specific repositories delegate to. Each call builds
 * a fresh HRBaseServiceHelper for the given entity name and runs one load, query, save or
 * existence check, keeping no state between calls. The read methods share one rule: an empty
 * select list switches from a field-restricted query to the helper's load methods. Callers
 * therefore choose between projected rows and loaded objects by what they pass as
 * selectProperties.
 */
package kd.hr.hpfs.business.infrastructure.client.hrpi;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/** 
 * 通用仓储
 */
public class CommonRepository {

    /**
     * Matches on the id field. For example, pk 100 with an empty select list goes through
     * loadDynamicObject, while "id,number" goes through queryOne with the same id filter.
     */
    public static DynamicObject queryDynamicObjectByPk(String entityName, String selectProperties, Object pk) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        if (HRStringUtils.isEmpty(selectProperties)) {
            return serviceHelper.loadDynamicObject(new QFilter("id", "=", pk));
        }
        return serviceHelper.queryOne(selectProperties, new QFilter[]{
                new QFilter("id", "=", pk)
        });
    }

    public static DynamicObject[] query(String entityName, String selectProperties, QFilter[] filters) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // The filters are passed through unchanged, and only the emptiness of selectProperties
        // decides between loadDynamicObjectArray and query.
        return HRStringUtils.isEmpty(selectProperties) ? serviceHelper.loadDynamicObjectArray(filters) : serviceHelper.query(selectProperties, filters);
    }

    public static DynamicObject queryOne(String entityName, String selectProperties, QFilter[] filters) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        return HRStringUtils.isEmpty(selectProperties) ? serviceHelper.loadDynamicObject(filters) : serviceHelper.queryOne(selectProperties, filters);
    }

    public static DynamicObject[] queryByIds(String entityName, String selectProperties,List<Long> ids) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // Wraps the ids in a single 'in' filter on id, so repeating an id in the list does not
        // repeat its row.
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
        return HRStringUtils.isEmpty(selectProperties) ? serviceHelper.loadDynamicObjectArray(filters) : serviceHelper.query(selectProperties, filters);
    }

    public static DynamicObject queryById(String entityName, String selectProperties,Long id) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // Unlike the filter-based methods, this passes the id straight to loadSingle or queryOne
        // without building a QFilter.
        return HRStringUtils.isEmpty(selectProperties) ? serviceHelper.loadSingle(id) : serviceHelper.queryOne(selectProperties, id);
    }

    /**
     * Same branching as queryDynamicObjectByPk but matched on the number field. If several rows
     * share a number, the helper picks the single row returned.
     */
    public static DynamicObject queryDynamicObjectByNumber(String entityName, String selectProperties, Object number) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        if (HRStringUtils.isEmpty(selectProperties)) {
            return serviceHelper.loadDynamicObject(new QFilter("number", "=", number));
        }
        return serviceHelper.queryOne(selectProperties, new QFilter[]{
                new QFilter("number", "=", number)
        });
    }

    public static void updateDynamicObject(String entityName, DynamicObject dynamicObject) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // Single-object update through updateDataOne; the array overload below calls update
        // instead.
        serviceHelper.updateDataOne(dynamicObject);
    }

    public static void updateDynamicObject(String entityName, DynamicObject[] dynamicObjects) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        serviceHelper.update(dynamicObjects);
    }

    public static void saveOne(String entityName, DynamicObject dynamicObject){
        HRBaseServiceHelper serviceHelper  = new HRBaseServiceHelper(entityName);
        serviceHelper.saveOne(dynamicObject);
    }

    public static void updateOne(String entityName, DynamicObject dynamicObject){
        HRBaseServiceHelper serviceHelper  = new HRBaseServiceHelper(entityName);
        // Makes the same saveOne call as saveOne above.
        serviceHelper.saveOne(dynamicObject);
    }

    /**
     * 某对象是否存在
     */
    public static boolean isExists(String entityName, QFilter[] filters) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // Returns true when at least one row matches every filter in the array.
        return serviceHelper.isExists(filters);
    }
}
