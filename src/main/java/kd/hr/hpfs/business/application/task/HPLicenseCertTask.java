/*
 * Syncs license certificates for global persons when the stored certificate count is not above the
 * total from HRCertCommonHelper. It walks hrpi_globalperson in id order, 2000 ids per page, and
 * hands each page's ids to the license certificate service. It never disables itself, so the
 * comparison is redone on every trigger.
 */
package kd.hr.hpfs.business.application.task;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hpfs.business.application.service.cert.ILicenseCertApplicationService;

/**
 * HPLicenseCertTask
 * 证照同步任务
 */
public class HPLicenseCertTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(HPLicenseCertTask.class);
    //  每页数量
    private static final int PAGECOUNT = 2000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //这里简单处理，若license存量不大于证照总数就执行一次全量初始化，每次重新计算
        int count = ILicenseCertApplicationService.getInstance().countLicenseCert();
        LOG.info("license cert count {}", count);
        int totalCount = HRCertCommonHelper.getTotalCount("517");
        LOG.info("license totalCount {}", totalCount);
        // Equal counts still run the full sync; only a strictly larger stored count skips it.
        if (count > totalCount) {
            return;
        }

        saveLicenseDetails();
        LOG.info("HPLicenseCertTask#execute_end totalCount {}", totalCount);
    }

    private void saveLicenseDetails() {
        long startId = 0L;
        while (true) {
            //按 id 分页
            QFilter filter = new QFilter("id", ">", startId);
            HRBaseServiceHelper globalPersonHelper = new HRBaseServiceHelper("hrpi_globalperson");
            DynamicObject[] globalPersonDy = globalPersonHelper.query("id", new QFilter[]{filter}, "id", PAGECOUNT);
            if (globalPersonDy.length == 0) {
                break;
            }
            Set<Long> globalPersonIds = Arrays.stream(globalPersonDy).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
            ILicenseCertApplicationService.getInstance().syncGlobalPersonLicenseCert(globalPersonIds);
            // A full page of 2000 leads to another query, which ends the loop at the empty check
            // if nothing follows.
            if (globalPersonDy.length < 2000) {
                //当当页数量小于2000时，说明已经是最后一页了
                break;
            }
            startId = globalPersonDy[globalPersonDy.length - 1].getLong("id");
        }
    }

}
