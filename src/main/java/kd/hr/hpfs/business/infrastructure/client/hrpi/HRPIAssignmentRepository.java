/*
 * Finds primary assignment rows in hrpi_assignment by employee. Each method combines an employee
 * filter with a fixed set of flag filters and passes the caller's select list straight to the
 * shared helper. The overloads add different flags, so they can return different rows for the same
 * employee.
 */
package kd.hr.hpfs.business.infrastructure.client.hrpi;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRPIAssignmentRepository {

    public static final HRBaseServiceHelper ASSIGNMENT_HELPER = new HRBaseServiceHelper("hrpi_assignment");

    /**
     * Returns only rows matching all four filters together: employee in the list, isprimary "1",
     * isdeleted "0" and assignmentstatus "1".
     */
    public static DynamicObject[] queryPriAssignmentByEmpId(String selectProp, List<Long> employeeList) {
        QFilter qFilter = new QFilter("employee.id", "in", employeeList);
        QFilter priFilter = new QFilter("isprimary", "=", "1");
        QFilter isDelFilter = new QFilter("isdeleted", "=", "0");
        QFilter assignmentStatusFilter = new QFilter("assignmentstatus", "=", "1");
        return ASSIGNMENT_HELPER.query(selectProp, new QFilter[]{qFilter, priFilter, isDelFilter, assignmentStatusFilter});
    }

    /**
     * 根据员工ID获取任职
     * @param selectProp
     * @param employeeList
     * @return
     */
    public static DynamicObject[] queryPriAssignmentIncludeDepartByEmpId(String selectProp, List<Long> employeeList) {
        // Unlike the list overload above, no assignmentstatus filter is added, so rows of any
        // status come back.
        QFilter qFilter = new QFilter("employee.id", "in", employeeList);
        QFilter priFilter = new QFilter("isprimary", "=", "1");
        QFilter isDelFilter = new QFilter("isdeleted", "=", "0");
        return ASSIGNMENT_HELPER.query(selectProp, new QFilter[]{qFilter, priFilter, isDelFilter});
    }

    public static DynamicObject queryPriAssignmentByEmpId(String selectProp, Long employeeId) {
        QFilter qFilter = new QFilter("employee.id", "in", employeeId);
        QFilter priFilter = new QFilter("isprimary", "=", "1");
        QFilter statusFilter = new QFilter("assignmentstatus", "=", "1");
        // queryOne returns a single object for this employee, and isdeleted is not filtered here.
        return ASSIGNMENT_HELPER.queryOne(selectProp, new QFilter[]{qFilter, priFilter, statusFilter});
    }

}
