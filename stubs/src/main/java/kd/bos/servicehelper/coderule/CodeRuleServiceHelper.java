// Stand-in of the platform class kd.bos.servicehelper.coderule.CodeRuleServiceHelper: the next number of the code rule stored for an entity (bos_coderule rows).
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CodeRuleServiceHelper {

    /** prefix + the rule's next serial, zero-padded to its length; null when the entity has no rule. */
    public static synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_coderule");
        DynamicObject rule = helper.loadDynamicObject(new QFilter("bizobject", "=", entityNumber));
        if (rule == null) {
            return null;
        }
        long next = rule.getLong("serial") + 1;
        rule.set("serial", next);
        helper.save(new DynamicObject[]{rule});
        String serial = String.valueOf(next);
        int length = rule.getInt("length");
        StringBuilder number = new StringBuilder(rule.getString("prefix"));
        for (int i = serial.length(); i < length; i++) {
            number.append('0');
        }
        return number.append(serial).toString();
    }
}
