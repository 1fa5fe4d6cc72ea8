/*
 * Queries employee-level HR data: entry records, credentials, addresses and job relations. Most
 * reads go through CommonRepository, and the hired-status checks go through a static helper on
 * hrpi_empentrel. Three shared static filters for primary assignment, current data and hired
 * status are combined per query by placing them in filter arrays. The batch methods return one
 * element per matching record, not one per employee.
 */
package kd.hr.hpfs.business.infrastructure.client.hrpi;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class EmployeeRepository {

    private static final EmployeeRepository EMPLOYEE_REPOSITORY = new EmployeeRepository();

    private EmployeeRepository() {
    }

    public static EmployeeRepository getInstance() {
        return EMPLOYEE_REPOSITORY;
    }

    public static final QFilter ASSIGNMENT_IS_PRIMARY = new QFilter("assignment.isprimary", "=", "1");

    public static final QFilter IS_CURR_DATA = new QFilter("iscurrentdata", "=", "1");

    public static final QFilter IS_HIRED = new QFilter("ishired", "=", "1");

    /**
     * Created once and shared by all the static hired-status queries below.
     */
    private static final HRBaseServiceHelper EMPENTREL_HELPER = new HRBaseServiceHelper("hrpi_empentrel");

    /**
     * 根据指定员工 ID 查询入职信息
     *
     * @param employeeId
     * @return 返回结果
     */
    public DynamicObject getEmpentrel(long employeeId) {
        // Restricted to current data, so older entry records of the same employee are excluded;
        // the inline iscurrentdata filter is the same as IS_CURR_DATA.
        return CommonRepository.queryOne("hrpi_empentrel", "id,employee,entrydate,ishired,laborreltype,laborrelstatus", new QFilter[]{
                new QFilter("employee", "=", employeeId),
                new QFilter("iscurrentdata", "=", "1")});
    }

    /**
     * 根据指定员工 ID 查询主证件信息
     *
     * @param employeeId
     * @return 返回结果
     */
    public DynamicObject getPercre(long employeeId) {
        // The ismajor filter narrows the result to the main credential, so one row is expected per
        // employee.
        return CommonRepository.queryOne("hrpi_percre", "id,employee,credentialstype,number,nationality", new QFilter[]{
                new QFilter("employee", "=", employeeId),
                new QFilter("ismajor", "=", "1")});
    }

    /**
     * 根据指定员工集合查询证件信息
     *
     * @param employeeIds
     * @return 返回结果
     */
    public DynamicObject[] getPercres(List<Long> employeeIds) {
        // No ismajor filter here, so every credential of each employee is returned, several per
        // employee when they hold more than one.
        return CommonRepository.query("hrpi_percre", "id,employee,credentialstype,number,nationality", new QFilter[]{
                new QFilter("employee", "in", employeeIds)});
    }

    /**
     * 根据指定员工查询所有证件
     *
     * @param employeeId
     * @return
     */
    public DynamicObject[] getAllPercre(long employeeId) {
        // Selects ismajor instead of nationality, so callers can pick out the main credential
        // among all of one employee's credentials.
        return CommonRepository.query("hrpi_percre", "id,employee,credentialstype,number,ismajor",new QFilter[]{
                new QFilter("employee", "=", employeeId)});
    }

    /**
     * 根据指定员工集合查询所有地址信息
     *
     * @param employeeIds
     * @return
     */
    public DynamicObject[] getPeraddresss(List<Long> employeeIds) {
        // Returns every address of each listed employee; addresstype is selected so callers can
        // tell the addresses apart.
        return CommonRepository.query("hrpi_peraddress", "id,employee,addressinfo,addresstype",new QFilter[]{
                new QFilter("employee", "in", employeeIds)});
    }

    /**
     * 根据指定员工集合查询入职信息
     *
     * @param employeeIds
     * @return
     */
    public DynamicObject[] getEmpentrels(List<Long> employeeIds) {
        // Batch form of getEmpentrel, with the same fields and the shared IS_CURR_DATA filter.
        return CommonRepository.query("hrpi_empentrel", "id,employee,entrydate,ishired,laborreltype,laborrelstatus", new QFilter[]{
                new QFilter("employee", "in", employeeIds),
                IS_CURR_DATA});
    }
    /**
     * 查询员工是否在职
     * @param empId
     * @return
     */
    public static boolean empIsHired(long empId) {
        // True only when a current entry record marks the employee as hired; an employee with no
        // current record counts as not hired.
        return EMPENTREL_HELPER.isExists(new QFilter[]{
                new QFilter("employee", "=", empId),
                IS_HIRED,
                IS_CURR_DATA});
    }

    /**
     * 员工在职状态MAP
     * @param empIds
     * @return
     */
    public static Map<Long, Boolean> empIsHired(List<Long> empIds) {
        DynamicObject[] empentrelDys = EMPENTREL_HELPER.queryOriginalArray("id,employee,ishired", new QFilter[]{
                new QFilter("employee", "in", empIds),
                IS_CURR_DATA});
        // Maps employee id to ishired, and the first row wins when several share an employee.
        // Employees without a current entry record are absent from the map, not mapped to false.
        // For example, ids [1,2] with only employee 1 on file give a single entry for 1.
        return Arrays.stream(empentrelDys).collect(Collectors.toMap(temp -> temp.getLong("employee"), temp -> temp.getBoolean("ishired"), (v1, v2) -> v1));
    }

    /**
     * 在职员工
     * @param empIds
     * @return
     */
    public static List<Long> isHiredEmps(List<Long> empIds) {
        DynamicObject[] empentrelDys = EMPENTREL_HELPER.query("id,employee,ishired", new QFilter[]{
                new QFilter("employee", "in", empIds),
                IS_HIRED,
                IS_CURR_DATA});
        // The list can hold one id several times if an employee has more than one current hired
        // row.
        return Arrays.stream(empentrelDys).map(dynamicObject -> dynamicObject.getLong("employee.id")).collect(Collectors.toList());
    }

    public static DynamicObject[] getEmpentrelInfoByEmpNumbers(String selectFields,List<String> empNumbers){
        // Matches on the employee number through the employee reference and keeps only current,
        // hired rows.
        return EMPENTREL_HELPER.query(selectFields,new QFilter[]{
                new QFilter("employee.empnumber","in",empNumbers),
                IS_CURR_DATA,
                IS_HIRED});
    }

    /**
     * 任职经历
     * @param selectFields
     * @param employeeIds
     * @return
     */
    public static DynamicObject[] getEmpJobRel(String selectFields, Collection<Long> employeeIds) {
        // Valid today means startdate <= now <= enddate, both ends inclusive. Combined with
        // IS_CURR_DATA and the primary-assignment filter, only current rows of each employee's
        // primary assignment that are valid today are returned.
        return CommonRepository.query("hrpi_empjobrel", selectFields, new QFilter[]{
                new QFilter("startdate", "<=", HRDateTimeUtils.getNowDate()),
                new QFilter("enddate", ">=", HRDateTimeUtils.getNowDate()),
                new QFilter("employee", "in", employeeIds),
                IS_CURR_DATA,
                ASSIGNMENT_IS_PRIMARY
        });
    }

}
