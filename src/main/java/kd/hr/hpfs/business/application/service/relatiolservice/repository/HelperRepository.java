/*
 * Looks up current employee-superior relation records in hrpi_empsuprel and groups them per
 * employee, either by the employee named on the relation or by the employee who is the superior.
 * The superior path goes through EmpposorgrelRepository. It loads the given employees' current
 * position-organization rows and collects their ids. It then loads the relations whose
 * superiorempposorgrel.id is one of those ids and regroups them under the employee who owns each
 * position. Both lookups share the same current-data and business-status filters.
 */
package kd.hr.hpfs.business.application.service.relatiolservice.repository;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.infrastructure.client.hrpi.EmpposorgrelRepository;

public class HelperRepository {
    /**
     * Shared helper bound to the hrpi_empsuprel entity; both public methods query through it with
     * IS_CURR_DATA and BUSINESS_STATUS_FILTER added.
     */
    private final static HRBaseServiceHelper HRPI_EMPSUPREL = new HRBaseServiceHelper("hrpi_empsuprel");
    public static final QFilter IS_CURR_DATA = new QFilter("iscurrentdata", "=", "1");
    public static final QFilter BUSINESS_STATUS_FILTER = new QFilter("businessstatus", "!=", "2");

    /**
     * Employees with no matching relation get no key in the result rather than an empty list.
     */
    public static Map<Long, List<DynamicObject>> getEmpEmpSupRelMapByEmp(List<Long> empIds) {
        DynamicObject[] empSupRelDys = HRPI_EMPSUPREL.loadDynamicObjectArray(new QFilter[]{new QFilter("employee.id", "in", empIds), IS_CURR_DATA, BUSINESS_STATUS_FILTER});

        return Arrays.stream(empSupRelDys).collect(Collectors.groupingBy(temp -> temp.getLong("employee.id")));
    }

    public static Map<Long, List<DynamicObject>> getEmpEmpSupRelMapBySupEmp(List<Long> supEmpIds) {
        //1.员工对应的职位
        List<Object> idList = supEmpIds.stream().map(v->(Object)v).collect(Collectors.toList());
        DynamicObject[] empPos = EmpposorgrelRepository.getAllCurrEmpExpByEmpIds("employee.id,id", idList);
        Map<Long, List<DynamicObject>> empIdPosListMap = Arrays
                .stream(empPos).collect(Collectors.groupingBy(temp -> temp.getLong("employee.id")));

        Map<Long, List<Long>> empIdPosIdListMap = new HashMap<>(16);
        empIdPosListMap.forEach((empId, posDys) -> {
            List<Long> posIds = posDys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
            empIdPosIdListMap.put(empId, posIds);
        });
        //1.1 花名册表所有的职位id
        List<Long> posIdList = Arrays.stream(empPos).map(dy -> dy.getLong("id")).collect(Collectors.toList());

        //2. 员工-员工关系
        DynamicObject[] empSupRelDys = HRPI_EMPSUPREL.loadDynamicObjectArray(new QFilter[]{new QFilter("superiorempposorgrel.id", "in", posIdList), IS_CURR_DATA, BUSINESS_STATUS_FILTER});
        // Keying relations by superior position id lets each position's relations be attached
        // below to the employee who owns that position.
        Map<Long, List<DynamicObject>> posIdSupMap = Arrays.stream(empSupRelDys).collect(Collectors.groupingBy(temp -> temp.getLong("superiorempposorgrel.id")));

        //3.员工对应的员工关系
        Map<Long, List<DynamicObject>> empIdSupDyMap = new HashMap<>(16);
        // 遍历empIdPosIdListMap
        empIdPosIdListMap.forEach((empId, posIds) -> {
            // 遍历posIdSupMap
            posIdSupMap.forEach((posId, supDys) -> {
                // 如果supdy的posId在posIds中
                if(posIds.contains(posId)){
                    // An employee holding several positions collects the relations of all of them
                    // under one key. For example, employee 7 with positions 11 and 12 gets the
                    // relations of both. An employee whose positions have no relation never gets a
                    // key.
                    if (empIdSupDyMap.get(empId)!=null){
                        empIdSupDyMap.get(empId).addAll(supDys);
                    } else {
                        empIdSupDyMap.put(empId, supDys);
                    }
                }
            });
        });
        return empIdSupDyMap;
    }
}
