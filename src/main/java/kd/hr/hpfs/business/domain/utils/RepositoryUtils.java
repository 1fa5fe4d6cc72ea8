/*
 * Static query and save helpers that build a new HRBaseServiceHelper for the named entity on every
 * call. Ready-made filters are provided for the current version, data status and enabled flags.
 */
package kd.hr.hpfs.business.domain.utils;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class RepositoryUtils {

    /**
     * Each of the three filters compares its field with the string "1". Passing all three keeps
     * only rows where every flag is "1".
     */
    public static QFilter isCurrentVersion() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    public static QFilter isDataStatus() {
        return new QFilter("datastatus", "=", "1");
    }

    public static QFilter isEnable() {
        return new QFilter("enable", "=", "1");
    }

    /**
     * entity 可以是主实体多实体
     * selectProperties 查询属性可以为空
     */
    public static DynamicObject[] queryDynamicObjects(String entityName, String selectProperties, QFilter... qFilters) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // Without a field list the full objects are loaded. With one, only those fields are read.
        if (HRStringUtils.isEmpty(selectProperties)) {
            return serviceHelper.loadDynamicObjectArray(qFilters);
        } else {
            return serviceHelper.query(selectProperties, qFilters);
        }
    }

    public static DynamicObject loadDynamicObject(String entityName, QFilter... qFilters) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        return serviceHelper.loadDynamicObject(qFilters);
    }

    public static void saveDynamicObjects(String entityName, DynamicObject[] dys) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        serviceHelper.save(dys);
    }

    public static DynamicObject[] queryByIds(String entityName, String selectProperties, Set<Long> ids) {
        // Builds an in filter over the given ids. Ids with no record are simply absent from the
        // returned array.
        QFilter filter = new QFilter("id", "in", ids);
        return queryDynamicObjects(entityName, selectProperties, filter);

    }

    public static DynamicObject queryById(String entityName, Long id) {
        // Loads the single record with this id through loadDynamicObject, so all of its fields are
        // loaded.
        QFilter filter = new QFilter("id", "=", id);
        return loadDynamicObject(entityName, filter);
    }
}
