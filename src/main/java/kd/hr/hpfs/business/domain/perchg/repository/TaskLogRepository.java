/*
 * Decides whether a schedule's jobs are running by looking up rows in sch_tasklog_details. A
 * schedule either points at one job directly or lists its jobs in entry rows. The direct job and a
 * one-row list are checked for a SCHEDULED log row. Longer lists are checked in one query for
 * BEGIN or SCHEDULED rows, and isAllTaskScheduled then counts the result.
 */
package kd.hr.hpfs.business.domain.perchg.repository;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TaskLogRepository {

    private static final HRBaseServiceHelper TASK_LOG_HELPER = new HRBaseServiceHelper("sch_tasklog_details");

    /**
     * 根据定时计划查询任务是否调度执行中
     */
    public static boolean isSchduled(DynamicObject schedule) {
        // A null schedule, a missing entry collection and an empty entry list all count as not
        // scheduled.
        if (null == schedule) {
            return false;
        }

        DynamicObject scheduleJob = schedule.getDynamicObject("job");
        if (null != scheduleJob) {
            // 后台任务
            return isJobScheduled(scheduleJob);
        } else {
            // BOTP任务
            DynamicObjectCollection jobEntry = schedule.getDynamicObjectCollection("entryentity");
            if (jobEntry == null) {
                return false;
            }
            int jobAmount = jobEntry.size();

            if (jobAmount == 1) {
                return isJobScheduled(jobEntry.get(0).getDynamicObject("jobnumber"));
            } else if (jobAmount > 1) {
                List<Long> jobIds = new ArrayList<>(jobAmount);
                for (DynamicObject dynamicObject : jobEntry) {
                    // Rows whose job reference reads as 0 are left out of the id list passed to
                    // the query.
                    long jobId = dynamicObject.getLong("jobnumber.id");
                    if (jobId != 0) {
                        jobIds.add(jobId);
                    }
                }

                // 调度中（SCHEDULED）或者开始（BEGIN）都算运行中
                QFilter jobFilter = new QFilter("job", "in", jobIds);
                QFilter statusFilter = new QFilter("status", "=", "BEGIN");
                // or() widens statusFilter in place, so this one filter matches either status.
                statusFilter.or(new QFilter("status", "=", "SCHEDULED"));

                DynamicObject[] taskJobs = TASK_LOG_HELPER.query("id,job,job.id",
                        new QFilter[]{jobFilter, statusFilter});

                return isAllTaskScheduled(jobAmount, taskJobs);
            } else {
                return false;
            }
        }
    }

    public static boolean isAllTaskScheduled(int jobAmount, DynamicObject[] taskJobs) {
        // Fewer log rows than jobs can never cover every job, so this returns early without
        // building the set.
        if (taskJobs.length < jobAmount) {
            return false;
        }

        // Several log rows for the same job collapse to one id here. For jobAmount 3, rows for
        // jobs A, A, B, C give 3 distinct ids and true, while A, A, B give 2 and false.
        Set<Long> scheduledJobIds = Sets.newHashSetWithExpectedSize(jobAmount);
        for (DynamicObject job : taskJobs) {
            scheduledJobIds.add(job.getLong("job.id"));
        }

        // 返回所有任务状态都存在(保证在调度或开始状态)
        return scheduledJobIds.size() == jobAmount;
    }

    private static boolean isJobScheduled(DynamicObject scheduleJob) {
        // Unlike the multi-job query, only SCHEDULED counts here, so a job with only a BEGIN row
        // gives false.
        QFilter jobFilter = new QFilter("job", "=", scheduleJob.getPkValue());
        QFilter statusFilter = new QFilter("status", "=", "SCHEDULED");
        return TASK_LOG_HELPER.isExists(new QFilter[]{jobFilter, statusFilter});
    }

}
