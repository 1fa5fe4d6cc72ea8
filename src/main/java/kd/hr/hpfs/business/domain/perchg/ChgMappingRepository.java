/*
 * Wraps the hpfs_filemapmanager form behind a singleton. It offers field queries, full loads with
 * child entries, original-array queries and blank-object creation, all backed by one helper.
 */
package kd.hr.hpfs.business.domain.perchg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ChgMappingRepository {

    private static final HRBaseServiceHelper FILE_MANAGER_HELPER = new HRBaseServiceHelper("hpfs_filemapmanager");
    private static final ChgMappingRepository CHG_MAPPING_REPOSITORY = new ChgMappingRepository();

    public static ChgMappingRepository getInstance() {
        return CHG_MAPPING_REPOSITORY;
    }

    public DynamicObject[] query(String selectFields, QFilter[] qFilters) {
        // Returns the helper's array for the given field list and filters without further
        // processing.
        return FILE_MANAGER_HELPER.query(selectFields, qFilters);

    }

    /**
     * 获取文件档案及其子表动态对象数组
     * @param qFilters qFilters
     * @return DynamicObject[]
     */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] qFilters) {
        // Takes no field list, so whole objects are loaded; use query when only a few columns are
        // needed.
        return FILE_MANAGER_HELPER.loadDynamicObjectArray(qFilters);
    }

    /**
     * 获取当前映射数据组
     * @param selectFields selectFields
     * @param qFilters qFilters
     * @return DynamicObject[]
     */
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] qFilters) {
        return FILE_MANAGER_HELPER.queryOriginalArray(selectFields, qFilters);
    }

    /**
     * 单据生成空对象
     * @return DynamicObject
     */
    public DynamicObject generateEmptyDynamicObject() {
        // Creates a blank object of the hpfs_filemapmanager type for the caller to fill in before
        // saving.
        return FILE_MANAGER_HELPER.generateEmptyDynamicObject();
    }

}
