// Stand-in of the platform class kd.bos.schedule.executor.AbstractTask: base of scheduled tasks; knows its own task id.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public abstract class AbstractTask {
    /**
     * The task this run belongs to. The stand-in has no task instances: a task is known by the id of the stored
     * sch_job row whose taskclassname is this class (null when no job names it).
     */
    protected String taskId;

    protected AbstractTask() {
        DynamicObject[] jobs = new HRBaseServiceHelper("sch_job")
                .queryOriginalArray("id", new QFilter[]{new QFilter("taskclassname", "=", getClass().getName())});
        taskId = jobs.length == 0 ? null : jobs[0].getString("id");
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
