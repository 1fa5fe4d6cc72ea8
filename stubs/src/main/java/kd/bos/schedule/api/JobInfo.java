// Stand-in of the platform class kd.bos.schedule.api.JobInfo: a job definition (from sch_job) being dispatched.
package kd.bos.schedule.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class JobInfo {
    private String id;
    private String appId;
    private int retryTime;
    private RouteMode routeMode;
    private String scheduleId;
    private ScheduleMsgInfo scheduleMsgInfo;
    private long groupId;
    private JobType jobType;
    private int executeTime;
    private boolean fromScheduler;

    public JobInfo(String id, String appId, int retryTime, RouteMode routeMode) {
        this.id = id;
        this.appId = appId;
        this.retryTime = retryTime;
        this.routeMode = routeMode;
    }

    public String getId() {
        return id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getRetryTime() {
        return retryTime;
    }

    public RouteMode getRouteMode() {
        return routeMode;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public void setScheduleMsgInfo(ScheduleMsgInfo scheduleMsgInfo) {
        this.scheduleMsgInfo = scheduleMsgInfo;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setExecuteTime(int executeTime) {
        this.executeTime = executeTime;
    }

    public void setFromScheduler(boolean fromScheduler) {
        this.fromScheduler = fromScheduler;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("jobId", id);
        map.put("appId", appId);
        map.put("scheduleId", scheduleId);
        map.put("groupId", groupId);
        map.put("jobType", jobType == null ? null : jobType.name());
        map.put("executeTime", executeTime);
        map.put("retryTime", retryTime);
        map.put("routeMode", routeMode == null ? null : routeMode.name());
        map.put("fromScheduler", fromScheduler);
        map.put("msgInfo", scheduleMsgInfo == null ? null : scheduleMsgInfo.toMap());
        return map;
    }

    @Override
    public String toString() {
        return "JobInfo" + toMap();
    }
}
