/*
 * Maps employees to users and users to employees using hrpi_personuserrel rows whose enable value
 * is "1". Both methods query the employee and user columns and group the rows with a stream. They
 * differ only in which column is the key and which is collected.
 */
package kd.hr.hpfs.business.infrastructure.client.hrpi;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PersonUserRelRepository {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hrpi_personuserrel");

    public PersonUserRelRepository() {
    }

    /**
     * 员工转用户
     *
     * @param employeeIds 一个员工可能会有多个用户，但不会有员工同时对应一个用户
     * @return
     */
    public static Map<Long, List<Long>> employee2BosUser(List<Long> employeeIds) {
        // Empty input returns an empty map without querying; otherwise the presized map is
        // replaced by the grouped result.
        Map<Long, List<Long>> resultMap = Maps.newHashMapWithExpectedSize(employeeIds.size());
        if (employeeIds.isEmpty()) {
            return resultMap;
        }

        QFilter employeeFilter = new QFilter("employee", "in", employeeIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] users = HELPER.query("employee,user", new QFilter[]{employeeFilter, enableFilter});
        // Grouping keeps every row in query order: rows (e1,u1),(e1,u2),(e2,u3) become
        // {e1:[u1,u2], e2:[u3]}. Employees with no enabled row get no key at all.
        resultMap = Arrays.stream(users).collect(
                Collectors.groupingBy(
                        dyn -> dyn.getLong("employee.id"),
                        Collectors.mapping(
                                dyn -> dyn.getLong("user"),
                                Collectors.toList()
                        )
                )
        );
        return resultMap;
    }

    public static Map<Long, List<Long>> bosUser2Employee(List<Long> bosUserIds) {
        Map<Long, List<Long>> resultMap = Maps.newHashMapWithExpectedSize(bosUserIds.size());
        if (bosUserIds.isEmpty()) {
            return resultMap;
        }
        QFilter userFilter = new QFilter("user", "in", bosUserIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] users = HELPER.query("employee,user", new QFilter[]{userFilter, enableFilter});
        // Reverse grouping: rows (e1,u1),(e2,u1) give {u1:[e1,e2]}, and users with no enabled row
        // are absent from the map.
        resultMap = Arrays.stream(users).collect(
                Collectors.groupingBy(
                        dyn -> dyn.getLong("user"),
                        Collectors.mapping(
                                dyn -> dyn.getLong("employee.id"),
                                Collectors.toList()
                        )
                )
        );
        return resultMap;
    }
}
