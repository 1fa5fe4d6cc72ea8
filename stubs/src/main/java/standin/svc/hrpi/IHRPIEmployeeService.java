// Stand-in internals: the hrpi service IHRPIEmployeeService; users and attached rows of employees, read from the store.
package standin.svc.hrpi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import standin.Meta;

public class IHRPIEmployeeService {

    /** The enabled person-user relations (employee, user) of the employees, one row per relation. */
    public List<DynamicObject> queryUsersByEmployeeIds(List<Long> employeeIds, String option) {
        DynamicObject[] rows = new HRBaseServiceHelper("hrpi_personuserrel").query("employee,user",
                new QFilter[]{new QFilter("employee", "in", employeeIds), new QFilter("enable", "=", "1")});
        return Arrays.asList(rows);
    }

    /** The given properties (a reference as its pk) of the employees' rows of the attached entity; its current rows only when it has iscurrentdata. */
    public List<Map<String, Object>> listBatchPropEmployeeAttachs(List<Long> employeeIds, String props, String entity) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("employee", "in", employeeIds));
        if (Meta.require(entity).field("iscurrentdata") != null) {
            filters.add(new QFilter("iscurrentdata", "=", Boolean.TRUE));
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : new HRBaseServiceHelper(entity).queryOriginalArray(props, filters.toArray(new QFilter[0]))) {
            Map<String, Object> values = new HashMap<>(8);
            for (String prop : props.split(",")) {
                values.put(prop.trim(), row.get(prop.trim()));
            }
            result.add(values);
        }
        return result;
    }
}
