/*
 * Reads service-length, job-relation and position-organisation rows for employees through three
 * static helpers that the static block creates once. Every query adds the shared IS_CURR_DATA
 * filter, so only current rows come back. The single-employee methods return one row through
 * queryOne. The batch methods return arrays, or maps keyed by employee id.
 */
package kd.hr.hpfs.business.infrastructure.client.hrpi;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 员工附件仓储
 */
public class EmployeeAttachRepository {
    private static final HRBaseServiceHelper HRPI_PERSERLEN_HELPER;
    private static final HRBaseServiceHelper HRPI_EMPJOBREL_HELPER;
    private static final HRBaseServiceHelper HRPI_EMPPOSORGREL_HELPER;
    /**
     * Public and shared by every query here; it is only ever combined through filter arrays, never
     * extended in place.
     */
    public static final QFilter IS_CURR_DATA = new QFilter("iscurrentdata", "=", "1");

    static {
        HRPI_PERSERLEN_HELPER = new HRBaseServiceHelper("hrpi_perserlen");
        HRPI_EMPJOBREL_HELPER = new HRBaseServiceHelper("hrpi_empjobrel");
        HRPI_EMPPOSORGREL_HELPER = new HRBaseServiceHelper("hrpi_empposorgrel");
    }

    public static DynamicObject queryPerserlenByEmpId(String selectProp, Long employeeId) {
        QFilter filter = new QFilter("employee.id", "=", employeeId);
        return HRPI_PERSERLEN_HELPER.queryOne(selectProp, new QFilter[]{filter, IS_CURR_DATA});
    }

    public static DynamicObject queryEmpJobRelByEmpId(String selectProp, Long employeeId) {
        // Only job relations under a primary assignment count, so secondary assignments are
        // ignored.
        QFilter filter = new QFilter("assignment.isprimary", "=", "1");
        QFilter empFilter = new QFilter("employee.id", "=", employeeId);
        return HRPI_EMPJOBREL_HELPER.queryOne(selectProp, new QFilter[]{filter, empFilter, IS_CURR_DATA});
    }

    public static DynamicObject[] queryEmpJobRelsByEmpIds(String selectProp, List<Long> employeeIds) {
        QFilter filter = new QFilter("assignment.isprimary", "=", "1");
        QFilter empFilter = new QFilter("employee.id", "in", employeeIds);
        return HRPI_EMPJOBREL_HELPER.query(selectProp, new QFilter[]{filter, empFilter, IS_CURR_DATA});
    }

    public static DynamicObject queryEmpPosPrgRelByEmpId(String selectProp, Long employeeId) {
        QFilter filter = new QFilter("isprimary", "=", "1");
        QFilter empFilter = new QFilter("employee.id", "=", employeeId);
        return HRPI_EMPPOSORGREL_HELPER.queryOne(selectProp, new QFilter[]{filter, empFilter, IS_CURR_DATA});
    }

    public static Map<Long, DynamicObject> queryBatchPerSerLenByEmpIds(String selectProp, List<Long> employeeIds) {
        QFilter filter = new QFilter("employee.id", "in", employeeIds);
        DynamicObject[] perSerLenArr = HRPI_PERSERLEN_HELPER.query(selectProp, new QFilter[]{filter, IS_CURR_DATA});
        // Each employee may have at most one current service-length row: toMap has no merge
        // function, so two rows for the same employee throw IllegalStateException. selectProp must
        // include employee.id, because the map key is read from it.
        return Arrays.stream(perSerLenArr).collect(Collectors.toMap(dy -> dy.getLong("employee.id"), Function.identity()));
    }

    /** 
     *   根据雇佣id集合获取服务年限
     * @param selectProp 查询字段
     * @param assignmentIdList 雇佣id集合
     * @return 服务年限数据
     */
    public static Map<Long, DynamicObject> queryBatchPerSerLenByAssignIds(String selectProp, List<Long> assignmentIdList) {
        QFilter filter = new QFilter("assignment.id", "in", assignmentIdList);
        DynamicObject[] perSerLenArr = HRPI_PERSERLEN_HELPER.query(selectProp, new QFilter[]{filter, IS_CURR_DATA});
        // Rows are fetched by assignment but keyed by employee id. When one employee has rows
        // under several listed assignments, the merge function keeps the first row seen and drops
        // the others.
        return Arrays.stream(perSerLenArr).collect(Collectors.toMap(dy -> dy.getLong("employee.id"), it-> it, (oldValue, newValue) -> oldValue));
    }
}
