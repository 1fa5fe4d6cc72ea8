// Stand-in of the platform class kd.bos.servicehelper.schedule.ScheduleServiceHelper: task lookup from sch_job/sch_schedule.
package kd.bos.servicehelper.schedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ScheduleServiceHelper {

    /**
     * The task of a job id (see AbstractTask): its job, and the schedule that names the job in its header or in an
     * entry row (null when none). Null when no such job is stored.
     */
    public static TaskInfo queryTask(String taskId) {
        if (taskId == null || !new HRBaseServiceHelper("sch_job").isExists(new QFilter[]{new QFilter("id", "=", taskId)})) {
            return null;
        }
        HRBaseServiceHelper schedules = new HRBaseServiceHelper("sch_schedule");
        DynamicObject[] rows = schedules.queryOriginalArray("id", new QFilter[]{new QFilter("job", "=", taskId)});
        if (rows.length == 0) {
            rows = schedules.queryOriginalArray("id", new QFilter[]{new QFilter("entryentity.jobnumber", "=", taskId)});
        }
        return new TaskInfo(taskId, rows.length == 0 ? null : rows[0].getString("id"));
    }
}
