// Stand-in of the platform class kd.bos.schedule.api.ScheduleManager: switches stored sch_job/sch_schedule rows off.
package kd.bos.schedule.api;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import standin.Recorder;

public class ScheduleManager {

    public void disableJob(String jobId) {
        disable("sch_job", "disableJob", jobId);
    }

    public void disableSchedule(String scheduleId) {
        disable("sch_schedule", "disableSchedule", scheduleId);
    }

    /** Sets enable to "0" on the stored row (if any) and records the call with whether a row was found. */
    private static void disable(String entity, String kind, String id) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject[] rows = helper.query("id,enable", new QFilter[]{new QFilter("id", "=", id)});
        for (DynamicObject row : rows) {
            row.set("enable", "0");
        }
        if (rows.length > 0) {
            helper.save(rows);
        }
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("id", id);
        detail.put("found", rows.length > 0);
        Recorder.record(kind, detail);
    }
}
