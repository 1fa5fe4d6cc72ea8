/*
 * Reads employee data through three helpers: hrpi_employee objects by id, hrpi_empentrel rows
 * limited by the shared flag filters, and hrpi_percontact rows. Each method builds an employee
 * filter and returns the helper's result. The methods handle empty input differently: some return
 * null, one returns an empty list.
 */
package kd.hr.hpfs.business.infrastructure.client.hrpi;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/*****************************************************************
 * <p>
 * Description:   员工相关数据获取通用类
 *
 *****************************************************************/

public class HRPIEmployeeRepository {

    public static final HRBaseServiceHelper employeeServiceHelper = new HRBaseServiceHelper("hrpi_employee");
    public static final HRBaseServiceHelper empentrelServiceHelper = new HRBaseServiceHelper("hrpi_empentrel");
    public static final HRBaseServiceHelper perContactServiceHelper = new HRBaseServiceHelper("hrpi_percontact");

    /**
     * Shared filter constants, reused across calls, that are added to the hrpi_empentrel queries
     * next to the employee filter.
     */
    public static final QFilter IS_CURR_DATA = new QFilter("iscurrentdata", "=", "1");
    public static final QFilter IS_HIRED = new QFilter("ishired", "=", "1");

    /**
     * 员工ID集合 批量获取员工当前数据附件信息
     *
     * @param employeeIds
     * @return
     */
    public static List<DynamicObject> listBatchEmpEntrelAttachs(List<Long> employeeIds) {
        // Null or empty input returns null rather than an empty list. Otherwise whole objects are
        // loaded and wrapped in a fixed-size list backed by the array.
        if (employeeIds == null || employeeIds.size() == 0) {
            return null;
        }
        QFilter qFilter = new QFilter("employee.id", "in", employeeIds);
        DynamicObject[] empEntrelArr = empentrelServiceHelper.loadDynamicObjectArray(new QFilter[]{qFilter, IS_CURR_DATA});
        return Arrays.asList(empEntrelArr);
    }

    /**
     * 员工编号集合 批量获取人员当前数据附件信息
     *
     * @param numberList
     * @return
     */
    public static DynamicObject[] listBatchEmpEntrelByEmpNumber(List<String> numberList) {
        // Empty input returns null. Rows are matched by employee.empnumber and must also have
        // ishired "1" as well as iscurrentdata "1".
        if (CollectionUtils.isEmpty(numberList)) {
            return null;
        }
        QFilter qFilter = new QFilter("employee.empnumber", "in", numberList);
        return empentrelServiceHelper.query("id , employee ,employee.empnumber, employee.number , ", new QFilter[]{qFilter, IS_HIRED, IS_CURR_DATA});
    }


    /**
     * 员工ID集合 批量获取员工当前数据的任职经历信息
     *
     * @param selectProp  查询字段
     * @param employeeIds
     * @return
     */
    public static List<DynamicObject> listBatchEmpEntrelAttachs(String selectProp, List<Long> employeeIds) {
        // Unlike the loading overload, empty input gives an empty modifiable list, and only the
        // selected fields are queried.
        if (employeeIds == null || employeeIds.size() == 0) {
            return Lists.newArrayListWithExpectedSize(10);
        }
        QFilter qFilter = new QFilter("employee.id", "in", employeeIds);
        DynamicObject[] empEntrelArr = empentrelServiceHelper.query(selectProp, new QFilter[]{qFilter, IS_CURR_DATA});
        return Arrays.asList(empEntrelArr);
    }

    /**
     * 返回单个员工当前有效数据
     *
     * @param selectProp 查询字段
     * @param employeeId
     * @return
     */
    public static DynamicObject getEmpEntrelByEmpId(String selectProp, Long employeeId) {
        // An id of 0 returns null without querying; otherwise queryOne returns the single
        // iscurrentdata row for that employee.
        if (employeeId == 0) {
            return null;
        }
        QFilter qFilter = new QFilter("employee.id", "=", employeeId);
        return empentrelServiceHelper.queryOne(selectProp, new QFilter[]{qFilter, IS_CURR_DATA});
    }

    public static DynamicObject[] getEmployeesById(List<Long> employeeIds) {
        // Loads whole hrpi_employee objects by primary key, passing the ids as an Object array.
        return employeeServiceHelper.loadDynamicObjectArray(employeeIds.toArray());
    }

    public static DynamicObject[] getPerContacts(String selectFields, List<Long> employeeIdList) {
        // Queries through queryOriginalArray with the caller's field list and adds no
        // iscurrentdata filter.
        QFilter qFilter = new QFilter("employee.id", "in", employeeIdList);
        return perContactServiceHelper.queryOriginalArray(selectFields, new QFilter[]{qFilter});
    }

}
