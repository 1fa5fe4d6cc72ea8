/*
 * Static helpers that ask the license application service whether employees pass the license sign
 * check, and turn a failure into a user-facing message or notice form. getLicenseMsg wraps the
 * single-employee check and returns null on success. validateLicense builds on it by showing an
 * ENCODE notice form on the given view whenever a message comes back.
 */
package kd.hr.hpfs.business.application.service.cert;

import com.google.common.collect.Sets;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @desc 证书校验工具类
 */
public final class HRCertValidateServiceHelper {
    private static final Log LOG = LogFactory.getLog(HRCertValidateServiceHelper.class);

    private HRCertValidateServiceHelper() {
    }

    /**
     * 查询人员许可校验结果
     * @param empIds 人员列表
     */
    public static Map<Long, Map<String, Object>> checkPersonLicenses(Set<Long> empIds) {
        return ILicenseCertApplicationService.getInstance().validateEmployeeLicenseSign(empIds);
    }

    /**
     * 获取证书信息校验
     * @param empId 人员ID
     * @param businessMsg 业务名称
     * @return 校验信息
     */
    public static String getLicenseMsg(Long empId, String businessMsg) {
        String message = null;
        try {
            Map<Long, Map<String, Object>> personLicenseMap = ILicenseCertApplicationService.getInstance().validateEmployeeLicenseSign(Sets.newHashSet(empId));
            // An empty result is reported as no licensed person found, not as a pass.
            if (personLicenseMap.isEmpty()) {
                message = ResManager.loadKDString("未检查到许可人员。", "HRCertValidataServiceHelper_0", "hr-hpfs-business");
            } else {
                Map<String, Object> personInfo = personLicenseMap.get(empId);
                // A missing entry for empId or a true status leaves the message null, meaning the
                // check passed; only an explicit false status produces an error naming the person
                // and the business.
                if (!CollectionUtils.isEmpty(personInfo) && !(Boolean) personInfo.get("status")) {
                    String name = (String) personInfo.get("name");
                    String number = (String) personInfo.get("number");
                    message = String.format(Locale.ROOT, ResManager.loadKDString("%1$s（%2$s）许可校验异常，无法发起%3$s，请联系系统管理员确认许可信息。", "HRCertValidataServiceHelper_1", "hr-hpfs-business"), name, number, businessMsg);
                }
            }
        } catch (Exception ex) {
            // Every failure, including a null status that cannot be unboxed to boolean, becomes
            // the generic license check error, so callers get a message instead of an exception.
            message = ResManager.loadKDString("校验许可异常", "HRCertValidataServiceHelper_2", "hr-hpfs-business");
        }
        LOG.info(String.format("getLicenseMsg msg:%s, empId:%s", message, empId));
        return message;
    }

    /**
     * 证书校验
     * @param cardView 卡片视图
     * @param empId 人员id
     * @param businessType 业务系统名称
     * @param customErrorMsg 自定义校验失败提示
     * @return 校验是否通过
     */
    public static boolean validateLicense(IFormView cardView, long empId, String businessType, String customErrorMsg) {
        String validMsg = getLicenseMsg(empId, businessType);
        // A null or empty message from getLicenseMsg is the only passing outcome, and no form is
        // shown then.
        if (HRStringUtils.isEmpty(validMsg)) {
            return true;
        }
        // A non-empty customErrorMsg replaces the computed message in the notice; the computed one
        // has already been logged by getLicenseMsg.
        String showErrorMsg = HRStringUtils.isEmpty(customErrorMsg) ? validMsg : customErrorMsg;
        cardView.showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.ENCODE.getName(), null, showErrorMsg));
        return false;
    }

    /**
     * 许可核验失败信息提示
     * @param cardView 单据列表/操作视图
     * @param errorMsg 错误信息
     */
    public static void licenseValidateResultShow(IFormView cardView, String errorMsg) {
        cardView.showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.ENCODE.getName(), null, errorMsg));
    }
}
