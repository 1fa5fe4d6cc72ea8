/*
 * Contract of the license certificate application service. It covers syncing license details for
 * employees or persons, counting certificates, refreshing detail signs, validating employees'
 * license signs and showing validation results on a form view. Callers obtain the implementation
 * through getInstance rather than constructing it.
 */
package kd.hr.hpfs.business.application.service.cert;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hr.hpfs.business.application.service.cert.impl.LicenseCertApplicationServiceImpl;

public interface ILicenseCertApplicationService {
    /**
     * Returns the singleton of LicenseCertApplicationServiceImpl obtained from InstanceGenUtil, so
     * all callers share one instance; the cast relies on that class implementing this interface.
     */
    static ILicenseCertApplicationService getInstance() {
        return (ILicenseCertApplicationService) InstanceGenUtil.getSingletonInstance(LicenseCertApplicationServiceImpl.class);
    }

    /**
     * 同步员工证书明细
     *
     * @param empId 员工ID
     */
    void syncEmployeeLicenseCert(Set<Long> empId);

    /**
     * 根据人员范围同步证书人员明细
     *
     * @param personId 人员范围
     */
    void syncGlobalPersonLicenseCert(Set<Long> personId);

    /**
     * 获取证书数量
     *
     * @return 证书数量
     */
    int countLicenseCert();

    /**
     * 刷新许可明细签名
     *
     * @param orgInfos 任职经历
     */
    void refreshLicenseDetailSign(DynamicObject[] orgInfos);

    /**
     * 许可查询核验
     *
     * @param empIds 员工ID
     * @return MAP<emp,  Map<status, bool | name, string | number, string>>
     */
    Map<Long, Map<String, Object>> validateEmployeeLicenseSign(Set<Long> empIds);

    /**
     * 许可证书校验
     */
    boolean licenseValidate(IFormView view, long person, String businessName, String errorMsg);

    /**
     * Takes a view and the error message to display, matching
     * HRCertValidateServiceHelper.licenseValidateResultShow, which shows the message in an ENCODE
     * notice form.
     */
    void licenseValidateResultShow(IFormView view, String errorMsg);

    /**
     * 获取许可提示参数
     *
     * @param sourceId     来源ID
     * @param businessName 业务系统名称
     * @param errorMsg     错误信息
     */
    String getLicenseShowParameter(long sourceId, String businessName, String errorMsg);
}
