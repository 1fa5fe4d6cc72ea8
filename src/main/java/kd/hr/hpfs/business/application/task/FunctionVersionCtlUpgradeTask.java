/*
 * Once either hpfs_chgrecord or hrpi_empposorgrel holds any row, sets the effective flag to false
 * on every effective function version control record whose entity number is in the fixed list. It
 * then disables the job and schedule behind taskId. While both entities are empty it returns early
 * without disabling, so the check repeats on each trigger until data appears.
 */
package kd.hr.hpfs.business.application.task;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.domain.config.service.IFunctionVersionDomainService;

/**
 * 将表单“基础变动版本管控（hpfs_functionversion）” 中指定的表单的 “生效” 字段修改为否
 */
public class FunctionVersionCtlUpgradeTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(FunctionVersionCtlUpgradeTask.class);

    /**
     * Entity numbers whose function version records are switched off; matched against
     * entityobject.number.
     */
    private static final List<String> TARGET_ENTITY_NUMBERS = Arrays.asList(
            "hom_onbrdinfo",
            "hdm_regbasebill",
            "hdm_regselfhelpbill",
            "hdm_transferapply",
            "htm_quitapply"
    );

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOG.info("FunctionVersionCtlUpgradeTask start");

        // 检查 hpfs_chgrecord 是否存在数据
        boolean chgRecordExists = new HRBaseServiceHelper("hpfs_chgrecord").isExists(new QFilter[0]);
        if (!chgRecordExists) {
            // hpfs_chgrecord 不存在，检查 hrpi_empposorgrel
            LOG.info("hpfs_chgrecord not exists, check hrpi_empposorgrel");
            boolean empPosOrgRelExists = new HRBaseServiceHelper("hrpi_empposorgrel").isExists(new QFilter[0]);
            if (!empPosOrgRelExists) {
                LOG.info("hrpi_empposorgrel not exists, skip");
                // Returning here skips disableTask, leaving the schedule active.
                return;
            }
        }

        LOG.info("Update hpfs_functionversion effective to false for target entities");
        updateFunctionVersionEffective();
        disableTask();
        LOG.info("FunctionVersionCtlUpgradeTask end");
    }

    private void updateFunctionVersionEffective() {
        QFilter entityFilter = new QFilter("entityobject.number", QCP.in, TARGET_ENTITY_NUMBERS);
        // Only records still effective are loaded, so a rerun after success finds none and saves
        // nothing.
        QFilter effectiveFilter = new QFilter("effective", QCP.equals, Boolean.TRUE);

        // Only the effective field is selected, which is the single field changed before the save
        // below.
        DynamicObject[] functionVersions = IFunctionVersionDomainService.getInstance()
                .query("effective", new QFilter[]{entityFilter, effectiveFilter});

        if (functionVersions == null || functionVersions.length == 0) {
            LOG.info("No effective function version records found for target entities");
            return;
        }

        for (DynamicObject functionVersion : functionVersions) {
            functionVersion.set("effective", Boolean.FALSE);
        }

        // All changed records are saved in one call.
        IFunctionVersionDomainService.getInstance().save(functionVersions);
        LOG.info("Updated {} function version records to ineffective", functionVersions.length);
    }

    private void disableTask() {
        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        scheduleManager.disableJob(taskInfo.getJobId());
        scheduleManager.disableSchedule(taskInfo.getScheduleId());
    }
}
