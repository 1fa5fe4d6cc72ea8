/*
 * Creates, saves and deletes hpfs_chgconfigentry rule configuration rows through a singleton and
 * its single helper; it offers no read methods.
 */
package kd.hr.hpfs.business.domain.perchg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ChgRuleConfigRepository {

    private static final ChgRuleConfigRepository CHG_RULE_CONFIG_REPOSITORY = new ChgRuleConfigRepository();
    private final HRBaseServiceHelper RULE_CONFIG_HELPER = new HRBaseServiceHelper("hpfs_chgconfigentry");

    public static ChgRuleConfigRepository getInstance() {
        return CHG_RULE_CONFIG_REPOSITORY;
    }

    public DynamicObject generateEmptyDynamicObject() {
        // Creates a blank configuration row for the caller to fill in before passing it to save.
        return RULE_CONFIG_HELPER.generateEmptyDynamicObject();
    }

    public void save(DynamicObject[] dynamicobjects) {
        RULE_CONFIG_HELPER.save(dynamicobjects);
    }

    public void deleteByFilter(QFilter[] filters) {
        // Deletes every row matching the given filters in a single helper call.
        RULE_CONFIG_HELPER.deleteByFilter(filters);
    }
}
