// Stand-in of another application's service (hrpi IHRPIEmployeeService), answering from the store.
package standin.svc.hrpi;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class IHRPIEmployeeService {

    /** The enabled person-user relations (employee, user) of the employees, one row per relation. */
    public List<DynamicObject> queryUsersByEmployeeIds(List<Long> employeeIds, String option) {
        DynamicObject[] rows = new HRBaseServiceHelper("hrpi_personuserrel").query("employee,user",
                new QFilter[]{new QFilter("employee", "in", employeeIds), new QFilter("enable", "=", "1")});
        return Arrays.asList(rows);
    }
}
