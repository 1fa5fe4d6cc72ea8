// Stand-in of the platform class kd.bos.schedule.executor.JobClient: records the dispatched job and logs it as SCHEDULED.
package kd.bos.schedule.executor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import standin.Recorder;

public class JobClient {

    /** Nothing runs the job here: it is recorded, and a sch_tasklog_details row (status SCHEDULED) is written. */
    public static void dispatchToMaster(JobInfo jobInfo) {
        Recorder.record("dispatchJob", jobInfo.toMap());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sch_tasklog_details");
        DynamicObject log = helper.generateEmptyDynamicObject();
        log.set("job", jobInfo.getId());
        log.set("status", "SCHEDULED");
        helper.saveOne(log);
    }
}
