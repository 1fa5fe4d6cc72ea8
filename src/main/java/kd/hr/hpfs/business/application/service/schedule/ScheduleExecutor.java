/*
 * Fires a configured schedule's jobs through the platform job client. dispatch loads or receives a
 * schedule record, takes a distributed lock named by its number, and calls dispatchLowConcurrent
 * only if TaskLogRepository reports it as not yet scheduled. dispatchLowConcurrent builds one
 * ScheduleMsgInfo from the schedule. It sends every job in the entry rows, or the single header
 * job when there are none. Each JobInfo is stamped with the schedule id and message info. The
 * one-argument dispatchJob then normalizes the app id, sets group and type fields and hands the
 * job to the master.
 */
package kd.hr.hpfs.business.application.service.schedule;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.BOSRuntime;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.api.ScheduleMsgInfo;
import kd.bos.schedule.dao.dbImpl.DbJobOperation;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hpfs.business.domain.perchg.repository.ScheduleRepository;
import kd.hr.hpfs.business.domain.perchg.repository.TaskLogRepository;

/**
 *
 * 定时任务调度
 */
public class ScheduleExecutor {
  /**
   * 记录日志
   */
  private static final Log LOG = LogFactory.getLog(ScheduleExecutor.class);

  /**
   * 根据定时任务Id调度
   *
   * @param scheduleId 定时任务Id
   */
  public static void dispatch(String scheduleId) {
    // A null result from getSchedule ends in the RuntimeException of the overload below.
    dispatch(ScheduleRepository.getSchedule(scheduleId));
  }

  /**
   * 根据定时任务对象调度
   *
   * @param schedule 定时任务对象
   */
  public static void dispatch(DynamicObject schedule) {
    if (null == schedule) {
      throw new RuntimeException("Schedule isn't exist");
    }
    String number = schedule.getString("number");
    LOG.info("Ready to schedule:{}. Thread:{}", number, Thread.currentThread().toString());
    // Keying the lock by schedule number makes concurrent dispatches of the same schedule run
    // their check and dispatch one at a time. The unlock in finally releases it even when
    // dispatching throws.
    DLock dlock = DLock.create(number);
    dlock.lock();
    try {
      // The scheduled-state check runs while holding the lock; when it reports true nothing is
      // dispatched and only an info line is logged.
      if (!TaskLogRepository.isSchduled(schedule)) {
        dispatchLowConcurrent(schedule);
      }
      else {
        LOG.info("Schedule:{} is Scheduled. Thread:{}", number, Thread.currentThread().toString());
      }
    } finally {
      dlock.unlock();
    }
  }

  /**
   * 调用定时任务，使用JobClient.dispatchToMaster(jobInfo)调度任务。
   *
   * @param schedule 定时任务对象
   */
  public static void dispatchLowConcurrent(DynamicObject schedule) {
    //取任务基本信息
    DynamicObject scheduleJob = schedule.getDynamicObject("job");
    DynamicObjectCollection jobEntry = schedule.getDynamicObjectCollection("entryentity");
    String scheduleId = schedule.getPkValue().toString();
    //取计划消息内容
    ScheduleMsgInfo scheduleMsgInfo = buildScheduleMsgInfo(schedule);
    StringBuilder errMsgBuilder = new StringBuilder();
    // Entry rows take precedence; the header job is used only when the entry collection is null or
    // empty.
    if (jobEntry != null && jobEntry.size() > 0) {
      dispatchJobEntry(jobEntry, scheduleId, scheduleMsgInfo, errMsgBuilder);
    } else {
      //获取基本任务
      if (scheduleJob == null) {
        // Only the header path fails hard; missing jobs in entry rows are skipped instead.
        throw new RuntimeException(MessageFormat.format("No schedule job in {0}",
            schedule.getString("number")));
      }
      //调度任务
      JobInfo jobInfo = ScheduleService.getInstance().getObjectFactory().getJobDao()
          .get(String.valueOf(scheduleJob.getPkValue()));
      dispatchJob(scheduleId, scheduleMsgInfo, jobInfo);
    }
    // Only dispatchJobEntry writes here, one message per unknown app, joined without a separator.
    // The text is logged once, after every job has been handed on.
    if (StringUtils.isNotBlank(errMsgBuilder.toString())) {
      LOG.warn(errMsgBuilder.toString());
    }
  }

  private static void dispatchJobEntry(DynamicObjectCollection jobEntry, String scheduleId,
      ScheduleMsgInfo scheduleMsgInfo, StringBuilder errMsgBuilder) {
    for (DynamicObject dynamicObject : jobEntry) {
      DynamicObject job = dynamicObject.getDynamicObject("jobnumber");
      // Rows without a job are skipped silently and produce no message.
      if (job == null) {
        continue;
      }
      String jobId = (String) job.getPkValue();
      JobInfo jobInfo = ScheduleService.getInstance().getObjectFactory().getJobDao().get(jobId);
      //校验应用编码是否正确，如不正确，不触发
      String appId = jobInfo.getAppId();

      // An unknown app only records a message here and the job is still passed on. The
      // one-argument dispatchJob checks again, after turning a blank app id into bos, and drops
      // the job with an error log.
      if (!isExistAppNum(appId)) {
        errMsgBuilder.append(MessageFormat.format("app {0} isn't exist", appId));
      }
      dispatchJob(scheduleId, scheduleMsgInfo, jobInfo);
    }
  }

  private static void dispatchJob(String scheduleId, ScheduleMsgInfo scheduleMsgInfo,
      JobInfo jobInfo) {
    //将定时任务的Id和计划消息内容赋值给JobInfo
    jobInfo.setScheduleId(scheduleId);
    jobInfo.setScheduleMsgInfo(scheduleMsgInfo);
    //调度定时任务
    ScheduleExecutor.dispatchJob(jobInfo);
  }

  private static ScheduleMsgInfo buildScheduleMsgInfo(DynamicObject schedule) {
    ScheduleMsgInfo msgInfo = new ScheduleMsgInfo();
    Object schprincipal = schedule.get("schprincipal");
    // A missing principal or receiver is sent as 0L rather than left unset.
    if (schprincipal == null) {
      msgInfo.setSchPrincipal(0L);
    } else {
      DynamicObject schp = (DynamicObject) schprincipal;
      msgInfo.setSchPrincipal((Long) schp.getPkValue());
    }
    Object msgreceiver = schedule.get("msgreceiver");
    if (msgreceiver == null) {
      msgInfo.setMsgreceiver(0L);
    } else {
      DynamicObject msgr = (DynamicObject) msgreceiver;
      msgInfo.setMsgreceiver((Long) msgr.getPkValue());
    }
    msgInfo.setFailNotify(schedule.getBoolean("sfailnotify"));
    msgInfo.setSuccessNotify(schedule.getBoolean("ssuccessnotify"));
    msgInfo.setNotifyType(schedule.getString("snotifytype"));
    msgInfo.setMsgContent(schedule.getString("smsgcontent"));
    msgInfo.setTimeOut(schedule.getBoolean("stimeout"));
    return msgInfo;
  }

  private static void dispatchJob(JobInfo jobInfo) {
    // 检查业务应用
    if (StringUtils.isBlank(jobInfo.getAppId())) {
      // A blank app id is treated as bos before the existence check, so it always passes.
      jobInfo.setAppId("bos");
    }
    String appId = jobInfo.getAppId();
    if (!isExistAppNum(appId)) {
      LOG.error(MessageFormat.format("app {0} isn't exist", appId));
      return;
    }

    // Any app that BOSRuntime.isBOSApp recognizes is rewritten to bos, but only after it passed
    // the existence check under its own number.
    if (StringUtils.equalsIgnoreCase("bos", appId) || BOSRuntime.isBOSApp(appId)) {
      jobInfo.setAppId("bos");
    }

    // 当前号码
    long groupId = 0;
    jobInfo.setGroupId(groupId);
    jobInfo.setJobType(JobType.BIZ);
    jobInfo.setExecuteTime(1);

    // 有重试或非随机路由时使用新的分组号码
    if (jobInfo.getRetryTime() > 0 || !jobInfo.getRouteMode().equals(RouteMode.RAMDOM)) {
      groupId = DbJobOperation.getGroupMax();
      jobInfo.setGroupId(groupId);
    }

    jobInfo.setFromScheduler(true);
    LOG.info("DispatchJob:{}", jobInfo);
    JobClient.dispatchToMaster(jobInfo);
  }

  /**
   * bos is accepted in any letter case without a lookup. Any other number must exist in
   * bos_devportal_bizapp, read through the cached loader.
   */
  private static boolean isExistAppNum(String appNum) {
    if (StringUtils.equalsIgnoreCase("bos", appNum)) {
      return true;
    }
    return !BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp",
        new QFilter[]{
            new QFilter("number", "=", appNum)
        }).isEmpty();
  }
}
