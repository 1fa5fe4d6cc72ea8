/*
 * Extends HRBaseServiceHelper for hrpi_empjobrel, so the shared instance is itself the query
 * helper, and adds lookups by employee on top of it. Both methods do a full load when the select
 * list is empty and a field query otherwise.
 */
package kd.hr.hpfs.business.infrastructure.client.hrpi;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/** 
 * 任职经历仓储
 */
public class EmpJobRelRepository extends HRBaseServiceHelper {

    private static final EmpJobRelRepository REPOSITORY = new EmpJobRelRepository("hrpi_empjobrel");

    private EmpJobRelRepository(String entityName) {
        super(entityName);
    }

    public static EmpJobRelRepository getInstance(){
        return REPOSITORY;
    }

    /**
     * 查询指定日期（默认当天）有效的任职经历
     *
     * @param employeeIds 员工主键
     * @return DynamicObject[]
     */
    public DynamicObject[] getEmpJobRelByEmpIds( List<Long> employeeIds, String selectProperties, Date date) {
        QFilter filter = new QFilter("employee", "in", employeeIds);
        // A null date means the current date. A record counts as valid when startdate <= date <=
        // enddate, both ends inclusive, so a record ending on the given day is still returned.
        if (date == null) {
            date = HRDateTimeUtils.curDate();
        }
        filter.and(new QFilter("startdate", "<=", date));
        filter.and(new QFilter("enddate", ">=", date));
        return HRStringUtils.isEmpty(selectProperties) ? REPOSITORY.loadDynamicObjectArray(filter.toArray()) : REPOSITORY.query(selectProperties, filter.toArray());
    }


    public DynamicObject[] getEmpJobRelAllByEmpIds( List<Long> employeeIds, String selectProperties) {
        QFilter filter = new QFilter("employee", "in", employeeIds);

        // No date range here, so every job record of the listed employees is returned, past and
        // future alike.
        return HRStringUtils.isEmpty(selectProperties) ? REPOSITORY.loadDynamicObjectArray(filter.toArray()) : REPOSITORY.query(selectProperties, filter.toArray());
    }
}
