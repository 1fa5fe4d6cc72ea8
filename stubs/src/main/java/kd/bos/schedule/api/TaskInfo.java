// Stand-in of the platform class kd.bos.schedule.api.TaskInfo: the job and schedule a task runs for.
package kd.bos.schedule.api;

public class TaskInfo {
    private final String jobId;
    private final String scheduleId;

    public TaskInfo(String jobId, String scheduleId) {
        this.jobId = jobId;
        this.scheduleId = scheduleId;
    }

    public String getJobId() {
        return jobId;
    }

    public String getScheduleId() {
        return scheduleId;
    }
}
