/*
 * Static query helpers for hrpi_empposorgrel, all going through CommonRepository. Four shared
 * filters mark latest-in-sequence, not deleted, primary and primary-assignment rows, and each
 * method mixes in the ones it needs. customFilterQuery lets callers supply their own filters
 * instead. Employee ids are taken as List<Object>.
 */
package kd.hr.hpfs.business.infrastructure.client.hrpi;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class EmpposorgrelRepository {

    public static final QFilter ISSEQLATESTRECORD = new QFilter("isseqlatestrecord", "=", "1");

    /**
     * Compares with Boolean.FALSE, while the other flag filters here compare to the string "1".
     */
    public static final QFilter ISDELETED = new QFilter("isdeleted", "=", Boolean.FALSE);

    public static final QFilter IS_PRIMARY = new QFilter("isprimary", "=", "1");

    public static final QFilter ASSIGNMENT_IS_PRIMARY = new QFilter("assignment.isprimary", "=", "1");

    public static DynamicObject[] customFilterQuery(String selectFields,QFilter[] qFilters){
        return CommonRepository.query("hrpi_empposorgrel",selectFields,qFilters);
    }

    /**
     * 获取主雇佣的任职经历的MAP
     * @param selectFields
     * @param empIds
     * @return
     */
    public static Map<Long, DynamicObject> getAssignmentIsPrimary(String selectFields, List<Object> empIds) {
        // Keeps only primary, latest, non-deleted rows under a primary assignment. selectFields
        // must include employee.id, because the map is keyed by it.
        DynamicObject[] empPosOrgRels = CommonRepository.query("hrpi_empposorgrel", selectFields, new QFilter[]{
                new QFilter("employee", "in", empIds),
                ASSIGNMENT_IS_PRIMARY,
                ISSEQLATESTRECORD,
                IS_PRIMARY,
                ISDELETED,
        });
        // When one employee still has several such rows, the first returned wins; employees with
        // none are absent from the map.
        return Arrays.stream(empPosOrgRels).collect(Collectors.toMap(dyn -> dyn.getLong("employee.id"),Function.identity(), (v1, v2) -> v1));
    }

    /**
     * 获取任职经历信息
     * @param selectFields
     * @param empIds
     * @return
     */
    public static DynamicObject[] getAllCurrEmpExpByEmpIds(String selectFields, List<Object> empIds) {
        // No primary filter, so every latest, non-deleted position relation of each employee is
        // returned, across all assignments.
        return CommonRepository.query("hrpi_empposorgrel", selectFields, new QFilter[]{
                new QFilter("employee", "in", empIds),
                ISSEQLATESTRECORD,
                ISDELETED,
        });
    }
    /**
     * 获取在岗的任职经历信息
     * @param selectFields
     * @param empIds
     * @return
     */
    public static DynamicObject[] getAllCurrInPosEmpExpByEmpIds(String selectFields, List<Object> empIds) {
        // Same as getAllCurrEmpExpByEmpIds but limited to rows whose posstatus equals the fixed
        // value 1010.
        return CommonRepository.query("hrpi_empposorgrel", selectFields, new QFilter[]{
                new QFilter("employee", "in", empIds),
                new QFilter("posstatus", "=", 1010L),
                ISSEQLATESTRECORD,
                ISDELETED,
        });
    }

}
