// Stand-in internals: the hrpi service IHRPIDepempService; department employees' current position relations.
package standin.svc.hrpi;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class IHRPIDepempService {

    /** Flat rows of the current, not deleted hrpi_empposorgrel rows of the department employees. */
    public List<DynamicObject> listDataEmpOrgrelDys(List<Long> depEmpIds) {
        return Arrays.asList(new HRBaseServiceHelper("hrpi_empposorgrel").queryOriginalArray(
            "depemp.id,employee.id,person.id,person.name,person.number,cmpemp.id,cmpemp.managingscope.id,"
                + "employee.laborreltype.id,adminorg.id",
            new QFilter[]{new QFilter("depemp", "in", depEmpIds), new QFilter("iscurrentdata", "=", Boolean.TRUE),
                new QFilter("isdeleted", "=", Boolean.FALSE)}));
    }
}
