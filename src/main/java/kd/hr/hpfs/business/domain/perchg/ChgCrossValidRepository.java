/*
 * Gives static access to hpfs_chgcrossvalid cross-validation rows: creating blank rows, saving
 * them in bulk, and querying them with either a caller-supplied or a fixed field list.
 */
package kd.hr.hpfs.business.domain.perchg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 交叉验证
 */
public class ChgCrossValidRepository {

    private static final HRBaseServiceHelper CROSS_VALID_HELPER = new HRBaseServiceHelper("hpfs_chgcrossvalid");

    /**
     * 生成一个空的DynamicObject类型
     * @return DynamicObject
     */
    public static DynamicObject generateEmptyDynamicObject() {
        return CROSS_VALID_HELPER.generateEmptyDynamicObject();
    }

    public static void save(List<DynamicObject> dynList) {
        // Converts the list to an array and delegates, so both save overloads end in the same
        // helper call; an empty list saves an empty array.
        save(dynList.toArray(new DynamicObject[0]));
    }

    public static void save(DynamicObject[] dyns) {
        CROSS_VALID_HELPER.save(dyns);
    }

    /**
     * 查询数据
     *
     * @param selectFields 查询字段
     * @param qFilters 查询条件
     */
    public static DynamicObject[] queryOriginalArray(String selectFields, QFilter[] qFilters) {
        return CROSS_VALID_HELPER.queryOriginalArray(selectFields, qFilters);
    }

    /**
     * 查询数据
     *
     * @param qFilters 查询条件
     */
    public static DynamicObject[] query(QFilter[] qFilters) {
        // This fixed projection covers the id, the uncommitted and committed transaction fields,
        // the condition, the org relation validation type, and the cross-check status, result and
        // notification fields.
        String selectFields = "id,uncommittedtrans,committedtrans,condition,orgrelvalidtype,crossstatus,crossresult,crossnoti";
        return CROSS_VALID_HELPER.query(selectFields, qFilters);
    }
}
