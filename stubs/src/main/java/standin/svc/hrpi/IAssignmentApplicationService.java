// Stand-in internals: the hrpi service IAssignmentApplicationService; card fields of assignments read from the store.
package standin.svc.hrpi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class IAssignmentApplicationService {

    /**
     * Per assignment id: the person's card (nationality_id, gender_id, headsculpture from hrpi_person),
     * the employee's labour relation type (laborreltype_id), contact (phone, peremail from hrpi_percontact)
     * and the assignment's adminorg_id. Unknown ids are left out.
     */
    public Map<Long, Map<String, Object>> queryCardFields(List<Long> assignmentIds) {
        DynamicObject[] assignments = new HRBaseServiceHelper("hrpi_assignment").query(
                "employee, adminorg, employee.laborreltype, employee.person.gender, employee.person.nationality,"
                        + " employee.person.headsculpture", new QFilter[]{new QFilter("id", "in", assignmentIds)});
        Map<Long, Map<String, Object>> result = new HashMap<>();
        for (DynamicObject assignment : assignments) {
            Map<String, Object> card = new HashMap<>();
            card.put("nationality_id", idOrNull(assignment.getLong("employee.person.nationality")));
            card.put("gender_id", idOrNull(assignment.getLong("employee.person.gender")));
            card.put("headsculpture", assignment.getString("employee.person.headsculpture"));
            card.put("laborreltype_id", idOrNull(assignment.getLong("employee.laborreltype")));
            card.put("adminorg_id", idOrNull(assignment.getLong("adminorg")));
            DynamicObject contact = new HRBaseServiceHelper("hrpi_percontact").queryOne("phone, peremail",
                    new QFilter[]{new QFilter("employee", "=", assignment.getLong("employee"))});
            card.put("phone", contact == null ? null : contact.getString("phone"));
            card.put("peremail", contact == null ? null : contact.getString("peremail"));
            result.put(assignment.getLong("id"), card);
        }
        return result;
    }

    private static Long idOrNull(long id) {
        return id == 0L ? null : id;
    }
}
