// Stand-in of the platform class kd.bos.schedule.api.JobType: kinds of dispatched job.
package kd.bos.schedule.api;

public enum JobType {
    BIZ
}
