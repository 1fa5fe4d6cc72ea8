// Stand-in internals: an hrpi service for the termination step of a person change (the project names none; tests call it).
package standin.svc.hrpi;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class IEmpTerminationService {

    /**
     * Sets alaborrelstatus_id on the employee's current hrpi_empentrel row; {success: false, message} when the
     * employee has no current employment relation.
     */
    public Map<String, Object> terminateEmployee(Map<String, Object> params) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_empentrel");
        DynamicObject rel = helper.loadDynamicObject(new QFilter("employee", "=", params.get("employee_id")),
                new QFilter("iscurrentdata", "=", "1"));
        Map<String, Object> result = new HashMap<>();
        if (rel == null) {
            result.put("success", Boolean.FALSE);
            result.put("message", "no current employment relation of employee " + params.get("employee_id"));
            return result;
        }
        rel.set("laborrelstatus", params.get("alaborrelstatus_id"));
        helper.save(new DynamicObject[]{rel});
        result.put("success", Boolean.TRUE);
        return result;
    }
}
