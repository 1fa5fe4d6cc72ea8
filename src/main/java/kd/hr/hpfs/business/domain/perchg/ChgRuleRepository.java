/*
 * Reads change rules from hpfs_chgrule, either one rule by id through a static method or a batch
 * of rules by key through the singleton instance.
 */
package kd.hr.hpfs.business.domain.perchg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 变动规则仓库
 */
public class ChgRuleRepository {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hpfs_chgrule");
    private static ChgRuleRepository CHG_RULE_REPOSITORY = new ChgRuleRepository();

    public static ChgRuleRepository getInstance() {
        return CHG_RULE_REPOSITORY;
    }

    /**
     * 根据id获取变动规则
     *
     * @param ruleId ruleId
     * @return DynamicObject
     */
    public static DynamicObject queryOne(long ruleId) {
        // Because it is static, this can be called without getInstance; it uses the same static
        // helper as the instance method.
        return HELPER.queryOne(ruleId);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pkArray) {
        // Loads full rule objects for every primary key in pkArray.
        return HELPER.loadDynamicObjectArray(pkArray);
    }
}
