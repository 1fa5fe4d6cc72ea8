// Stand-in internals: the haos service IHAOSBatchAdminOrgStructQueryService; admin-org versions valid on a date.
package standin.svc.haos;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class IHAOSBatchAdminOrgStructQueryService {

    /** Org boid (as text) to its version valid on the date: version id, structure version id and long number. */
    public Map<String, Map<String, Object>> adminOrgStructQuery(List<Long> boIds, Date date, Boolean withStruct) {
        Map<String, Map<String, Object>> result = new HashMap<>(8);
        DynamicObject[] versions = new HRBaseServiceHelper("haos_adminorghrf7").queryOriginalArray(
            "id,boid,bsed,bsled,structvid,longnumber", new QFilter[]{new QFilter("boid", "in", boIds)});
        for (DynamicObject version : versions) {
            Date start = version.getDate("bsed");
            Date end = version.getDate("bsled");
            if ((start != null && start.after(date)) || (end != null && end.before(date))) {
                continue;
            }
            Map<String, Object> info = new HashMap<>(4);
            info.put("id", version.getLong("id"));
            if (Boolean.TRUE.equals(withStruct)) {
                info.put("adminorgstructvid", version.getLong("structvid"));
            }
            info.put("longnumber", version.getString("longnumber"));
            result.put(String.valueOf(version.getLong("boid")), info);
        }
        return result;
    }
}
