/*
 * Reads change-action records from hpfs_chgaction through one helper, reached through the
 * singleton returned by getInstance. Each method is a thin query wrapper around that helper.
 */
package kd.hr.hpfs.business.domain.perchg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 变动动作
 */
public class ChgActionRepository {

    private static final ChgActionRepository CHG_ACTION_REPOSITORY = new ChgActionRepository();
    /**
     * This is an instance field, but the class is used through the static singleton, so one helper
     * serves every caller.
     */
    private HRBaseServiceHelper CHGACTION_HELPER = new HRBaseServiceHelper("hpfs_chgaction");

    public static ChgActionRepository getInstance() {
        return CHG_ACTION_REPOSITORY;
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pkArray) {
        return CHGACTION_HELPER.loadDynamicObjectArray(pkArray);
    }

    /**
     * 查询来源单据包含指定表单且已启用的变动动作
     * @param props 查询字段
     * @param formId 表单标识
     * @return DynamicObject[]
     */
    public DynamicObject[] queryActionByBill(String props, String formId) {
        // Matches actions whose multi-select bill source contains formId; together with eFilter,
        // both conditions are passed to the same query.
        QFilter qFilter = new QFilter("mulbillsource.fbasedataid", "=", formId);
        QFilter eFilter = new QFilter("enable", "=", "1");
        QFilter[] qFilters = {qFilter, eFilter};
        return CHGACTION_HELPER.query(props, qFilters);
    }

    /**
     * queryById
     * @param selectProperties 查询字段
     * @param id 主键id
     * @return DynamicObject
     */
    public DynamicObject queryById(String selectProperties, Long id) {
        QFilter filter = new QFilter("id", "=", id);
        // A null or empty selectProperties loads the full object by filter; otherwise only the
        // listed fields are read through loadOne.
        return HRStringUtils.isEmpty(selectProperties) ? CHGACTION_HELPER.loadDynamicObject(filter)
            : CHGACTION_HELPER.loadOne(selectProperties, filter);
    }
}
