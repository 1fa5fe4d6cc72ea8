// Stand-in of the platform class kd.bos.schedule.server.ScheduleService: reaches the job definitions stored in sch_job.
package kd.bos.schedule.server;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.RouteMode;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ScheduleService {
    private static final ScheduleService INSTANCE = new ScheduleService();

    public static ScheduleService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return new ObjectFactory();
    }

    public static class ObjectFactory {
        public JobDao getJobDao() {
            return new JobDao();
        }
    }

    public static class JobDao {
        /** The stored job as a JobInfo (route mode RAMDOM when blank), or null when there is none. */
        public JobInfo get(String jobId) {
            DynamicObject job = new HRBaseServiceHelper("sch_job").queryOne("id,appid,retrytime,routemode",
                    new QFilter[]{new QFilter("id", "=", jobId)});
            if (job == null) {
                return null;
            }
            String routeMode = job.getString("routemode");
            return new JobInfo(job.getString("id"), job.getString("appid"), job.getInt("retrytime"),
                    StringUtils.isBlank(routeMode) ? RouteMode.RAMDOM : RouteMode.valueOf(routeMode));
        }
    }
}
