// Stand-in of the platform class kd.sdk.hr.hpfs.business.utils.HRServiceUtil: the HR business unit (bos_org) of admin organisations.
package kd.sdk.hr.hpfs.business.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRServiceUtil {

    /** Admin-org boid to the HR business unit of its current version (haos_adminorghrf7.org); orgs without one are left out. */
    public static Map<Long, DynamicObject> getHrBu(List<Long> adminOrgBoIds) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        DynamicObject[] orgs = new HRBaseServiceHelper("haos_adminorghrf7").query("boid,org", new QFilter[]{
            new QFilter("boid", "in", adminOrgBoIds), new QFilter("iscurrentversion", "=", Boolean.TRUE)});
        for (DynamicObject org : orgs) {
            if (org.getDynamicObject("org") != null) {
                result.put(org.getLong("boid"), org.getDynamicObject("org"));
            }
        }
        return result;
    }
}
