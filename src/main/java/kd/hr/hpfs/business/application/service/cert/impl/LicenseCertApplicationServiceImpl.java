/*
 * Keeps one license detail row per global person and checks it against a signature computed from
 * that person's current primary position relation. Employee ids are first mapped to global person
 * ids. Sync deletes detail rows of persons with no qualifying relation, re-signs the existing rows
 * and creates the missing ones. Validation recomputes each signature and compares it with the
 * stored one. The result either allows the caller to go on or produces a notice form that shows
 * the failure message.
 */
package kd.hr.hpfs.business.application.service.cert.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.bussiness.cert.HRBizCertSignHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.application.service.cert.ILicenseCertApplicationService;

/**
 * Keeps no state of its own apart from the logger; every call builds new service helpers and
 * queries the database, so the methods can be called in any order.
 */
public class LicenseCertApplicationServiceImpl implements ILicenseCertApplicationService {

    private static final Log LOG = LogFactory.getLog(LicenseCertApplicationServiceImpl.class);

    /**
     * 同步雇员维度 授权证书
     *
     * @param employeeIds 雇员id
     */
    @Override
    public void syncEmployeeLicenseCert(Set<Long> employeeIds) {
        // A null or empty set stops here, so no employee or relation query runs and no detail rows
        // are touched.
        if (CollectionUtils.isEmpty(employeeIds)) {
            LOG.warn("syncEmployeeLicenseCert employeeIds is empty");
            return;
        }
        LOG.info("start to syncEmployeeLicenseCert employeeIds|{}", employeeIds);
        // Several employees of the same global person give duplicate values, which the HashSet
        // collapses before the sync runs once per person.
        syncGlobalPersonLicenseCert(Sets.newHashSet(convert2GlobalPersonIds(employeeIds).values()));
        LOG.info("end to syncEmployeeLicenseCert success employeeIds|{}", employeeIds);
    }

    /**
     * 同步全局个人维度 授权证书
     *
     * @param globalPersonIds 全局个人id
     */
    @Override
    public void syncGlobalPersonLicenseCert(Set<Long> globalPersonIds) {
        LOG.info("start to syncGlobalPersonLicenseCert globalPersonIds|{}", globalPersonIds);
        // Only persons that have a relation matching getFilters become keys here; the map's key
        // set drives everything below.
        Map<Long, DynamicObject> globalPersonEmpPosOrgRelMap = queryEmpPosOrgRelMap(globalPersonIds);
        HRBaseServiceHelper licenseDetailsHelper = new HRBaseServiceHelper("hpfs_licensedetail");
        Set<Long> globalPersonIdSet = globalPersonEmpPosOrgRelMap.keySet();
        // If no id has a qualifying relation, the method returns before the delete step, so
        // existing detail rows of those persons are left unchanged.
        if (CollectionUtils.isEmpty(globalPersonIdSet)) {
            LOG.warn("globalPersonIds isEmpty globalPersonIds|{}.", globalPersonIds);
            return;
        } else {
            LOG.info("exist empposorgrel globalPersonIds|{}", globalPersonIdSet);
        }
        // Example: ids {1,2,3} with relations only for 1 and 2 give {3}, whose detail rows are
        // deleted.
        Set<Long> waitDeleteLicenseDetails = globalPersonIds.stream()
                .filter(globalPersonId -> !globalPersonIdSet.contains(globalPersonId))
                .collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(waitDeleteLicenseDetails)) {
            LOG.warn("globalPersonIds not exist empposorgrel|{}", globalPersonEmpPosOrgRelMap.keySet());
            licenseDetailsHelper.deleteByFilter(new QFilter[]{new QFilter("person", "in",
                    waitDeleteLicenseDetails)});
        }
        // The load is limited to persons present in the relation map, so the get inside the loop
        // always finds a relation.
        DynamicObject[] existLicenseDetailGlobalPersonDy = licenseDetailsHelper.load("person,sign",
                new QFilter[]{
                        new QFilter("person", "in", globalPersonIdSet)});
        for (DynamicObject licenseDetails : existLicenseDetailGlobalPersonDy) {
            long personId = licenseDetails.getLong("person");
            DynamicObject globalPersonEmpPosOrgRelDy = globalPersonEmpPosOrgRelMap.get(personId);
            // Existing rows are re-signed every time, so a change in employee id or global person
            // number is written into the stored sign.
            String signData = calSignData(globalPersonEmpPosOrgRelDy);
            licenseDetails.set("sign", signData);
        }
        licenseDetailsHelper.save(existLicenseDetailGlobalPersonDy);
        // Continuing the example, a detail row for 1 is re-signed here, leaving {2} as the set of
        // persons without a row.
        Set<Long> existLicenseDetailGlobalPersonSet = Arrays.stream(existLicenseDetailGlobalPersonDy)
                .map(dy -> dy.getLong("person")).collect(Collectors.toSet());
        LOG.info("existLicenseDetailGlobalPersonSet|{}", existLicenseDetailGlobalPersonSet);
        Set<Long> notExistLicenseDetailGlobalPersonSet = globalPersonIdSet.stream()
                .filter(globalPersonId -> !existLicenseDetailGlobalPersonSet.contains(globalPersonId))
                .collect(Collectors.toSet());
        LOG.info("notExistLicenseDetailGlobalPersonSet|{}", notExistLicenseDetailGlobalPersonSet);
        List<DynamicObject> newLicenseDetailDys = Lists.newArrayListWithCapacity(notExistLicenseDetailGlobalPersonSet.size());
        // When every person already had a row, the method returns before it creates or saves
        // anything.
        if (notExistLicenseDetailGlobalPersonSet.isEmpty()) {
            return;
        }
        for (Long notExistLicenseDetailGlobalPersonId : notExistLicenseDetailGlobalPersonSet) {
            DynamicObject globalPersonEmpPosOrgRelDy = globalPersonEmpPosOrgRelMap.get(notExistLicenseDetailGlobalPersonId);
            // New rows start from the entity's empty object; only sign and person are set here.
            DynamicObject newLicenseDetailDy = licenseDetailsHelper.generateEmptyDynamicObject();
            String signData = calSignData(globalPersonEmpPosOrgRelDy);
            newLicenseDetailDy.set("sign", signData);
            newLicenseDetailDy.set("person", notExistLicenseDetailGlobalPersonId);
            newLicenseDetailDys.add(newLicenseDetailDy);
        }
        licenseDetailsHelper.save(newLicenseDetailDys.toArray(new DynamicObject[0]));
        LOG.info("success create sign GlobalPersonSet|{}", notExistLicenseDetailGlobalPersonSet);
    }

    /**
     * 授权人员数量
     *
     * @return 授权人员数量
     */
    @Override
    public int countLicenseCert() {
        HRBaseServiceHelper empPosOrgRelHelper = new HRBaseServiceHelper("hrpi_empposorgrel");
        // Counts the relation rows that match the standard filters with no extra condition.
        return empPosOrgRelHelper.count("hrpi_empposorgrel", getFilters(null));
    }

    /**
     * 更新授权证书签名
     *
     * @param details 授权证书
     */
    @Override
    public void refreshLicenseDetailSign(DynamicObject[] details) {
        Set<Long> globalPersonIds = Arrays.stream(details).map(dy -> dy.getLong("person")).collect(Collectors.toSet());
        // Rows are matched by their person field, so rows of persons without a qualifying relation
        // find no entry.
        Map<Long, DynamicObject> globalPersonEmpPosOrgRelMap =  queryEmpPosOrgRelMap(globalPersonIds);
        for (DynamicObject detail : details) {
            long globalPersonId = detail.getLong("person");
            // A detail with no relation keeps its old sign but is still passed to update below
            // together with the others.
            Optional.ofNullable(globalPersonEmpPosOrgRelMap.get(globalPersonId)).ifPresent(empPosOrgRel ->
                    detail.set("sign", calSignData(empPosOrgRel)));
        }
        HRBaseServiceHelper licenseDetailsHelper = new HRBaseServiceHelper("hpfs_licensedetail");
        licenseDetailsHelper.update(details);
    }

    /**
     * 校验雇员授权证书签名
     *
     * @param employeeIds 雇员id
     * @return 校验结果集
     */
    @Override
    public Map<Long, Map<String, Object>> validateEmployeeLicenseSign(Set<Long> employeeIds) {
        Map<Long, Long> employeeGlobalPersonMap = convert2GlobalPersonIds(employeeIds);
        // Validation runs once per distinct global person; the results are then mapped back to
        // each employee.
        Map<Long, Map<String, Object>> globalPersonValidateResult = validateGlobalPersonLicenseSign(Sets.newHashSet(employeeGlobalPersonMap.values()));
        Map<Long, Map<String, Object>> employeeValidateResult = Maps.newLinkedHashMapWithExpectedSize(employeeIds.size());
        for (Long employeeId : employeeIds) {
            Long globalPersonId = employeeGlobalPersonMap.get(employeeId);
            Map<String, Object> result = globalPersonValidateResult.get(globalPersonId);
            // Employees with no employee record, with a global person id of 0, or without a
            // validation result are left out of the returned map.
            if (globalPersonId == null || globalPersonId == 0L || result == null) {
                continue;
            }
            // Each employee gets its own copy of the global person's result, whose id entry (the
            // global person id) is replaced with the employee id.
            Map<String, Object> employeeResult = Maps.newHashMap(result);
            employeeResult.put("id", employeeId);
            employeeValidateResult.put(employeeId, employeeResult);
        }
        return employeeValidateResult;
    }

    /**
     * 校验全局个人授权证书签名
     *
     * @param globalPersonIds 全局个人id
     * @return 校验结果集
     */
    private Map<Long, Map<String, Object>> validateGlobalPersonLicenseSign(Set<Long> globalPersonIds) {
        HRBaseServiceHelper licenseDetailsHelper = new HRBaseServiceHelper("hpfs_licensedetail");
        DynamicObject[] licenseDetailDys = licenseDetailsHelper.queryOriginalArray("person,sign",
                new QFilter[]{new QFilter("person", "in", globalPersonIds)});
        // If a person has more than one detail row, the first row read supplies the stored sign.
        Map<Long, String> personSignMap = Arrays.stream(licenseDetailDys)
                .collect(Collectors.toMap(dy -> dy.getLong("person"), dy -> dy.getString("sign"), (v1, v2) -> v1));
        Map<Long, DynamicObject> empPosOrgRelMap = queryEmpPosOrgRelMap(globalPersonIds);
        Map<Long, Map<String, Object>> validateResult = Maps.newHashMapWithExpectedSize(licenseDetailDys.length);
        for (Long globalPersonId : globalPersonIds) {
            String dbSign = personSignMap.get(globalPersonId);
            DynamicObject empPosOrgRelDy = empPosOrgRelMap.get(globalPersonId);
            // A person gets a result only if both a non-empty stored sign and a qualifying
            // relation exist; getValidateMsg treats an absent result as "no licensed person".
            if (!HRStringUtils.isEmpty(dbSign) && !HRObjectUtils.isEmpty(empPosOrgRelDy)) {
                Map<String, Object> result = Maps.newHashMapWithExpectedSize(3);
                result.put("name", empPosOrgRelDy.getString("employee.name"));
                result.put("id", globalPersonId);
                result.put("number", empPosOrgRelDy.getString("employee.empnumber"));
                // Status is true only when the stored sign equals the signature recomputed from
                // the current relation data.
                result.put("status", Objects.equals(dbSign, calSignData(empPosOrgRelDy)));
                validateResult.put(globalPersonId, result);
            }
        }
        return validateResult;
    }

    /**
     * 雇员授权证书校验
     *
     * @param view            form视图
     * @param employeeId      雇员id
     * @param businessType    业务场景
     * @param customErrorMsg  自定义错误信息，为空默认展示校验失败信息
     * @return 校验结果
     */
    @Override
    public boolean licenseValidate(IFormView view, long employeeId, String businessType, String customErrorMsg) {
        // A null or empty message means the check passed, so no form is shown.
        String validMsg = getValidateMsg(employeeId, businessType);
        if (HRStringUtils.isEmpty(validMsg)) {
            return true;
        }
        // The caller's message replaces the computed one only when it is not empty; the computed
        // message is still needed to decide whether the check failed.
        String showErrorMsg = HRStringUtils.isEmpty(customErrorMsg) ? validMsg : customErrorMsg;
        view.showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.ENCODE.getName(), null,
                showErrorMsg));
        return false;
    }

    /**
     * 展示雇员授权证书校验失败信息
     *
     * @param view            form视图
     * @param errorMsg        错误信息
     */
    @Override
    public void licenseValidateResultShow(IFormView view, String errorMsg) {
        // Shows the given message in the same notice form as licenseValidate, without running any
        // check.
        view.showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.ENCODE.getName(), null,
                errorMsg));
    }


    /**
     * 展示雇员授权证书校验失败信息
     *
     * @param employeeId      雇员id
     * @param businessType    业务场景
     * @param customErrorMsg  自定义错误信息，为空默认展示校验失败信息
     * @return 错误信息弹窗参数
     */
    @Override
    public String getLicenseShowParameter(long employeeId, String businessType, String customErrorMsg) {
        String validMsg = getValidateMsg(employeeId, businessType);
        if (HRStringUtils.isEmpty(validMsg)) {
            // Null signals that the check passed; a failure returns the form parameter serialized
            // to JSON, so the caller can open the form itself.
            return null;
        }
        String showErrorMsg = HRStringUtils.isEmpty(customErrorMsg) ? validMsg : customErrorMsg;
        return FormShowParameter.toJsonString(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.ENCODE.getName(),
                null,
                showErrorMsg));
    }

    /**
     * 获取校验失败信息
     *
     * @param employeeId      雇员id
     * @param businessMsg     业务场景
     * @return 校验失败信息
     */
    private String getValidateMsg(Long employeeId, String businessMsg) {
        // Reuses the batch validation for a single employee, so the employee-to-global-person
        // mapping and the filters are the same as in the bulk path.
        Map<Long, Map<String, Object>> validateEmployeeResult = validateEmployeeLicenseSign(Sets.newHashSet(employeeId));
        Map<String, Object> result = validateEmployeeResult.get(employeeId);
        // Covers employees with no global person, no qualifying relation or no stored sign.
        if (result == null) {
            return ResManager.loadKDString("未检查到许可人员。",
                    "HRCertValidataServiceHelper_0", "hr-hpfs-business");
        } else if (!(boolean) result.get("status")) {
            String name = (String) result.get("name");
            String number = (String) result.get("number");
            return String.format(Locale.ROOT, ResManager.loadKDString("%1$s（%2$s）许可校验异常，无法"
                            + "发起%3$s，请联系系统管理员确认许可信息。",
                    "HRCertValidataServiceHelper_1", "hr-hpfs-business"), name, number,
                    businessMsg);
        }
        // Reached only when status is true, meaning the check passed.
        return null;
    }

    /**
     * 获取查询  在职 && 当前 && 未删除 &&
     * 启用状态 && 主任职的任职经历查询条件
     *
     * @param filter 其他查询条件
     * @return 查询条件
     */
    private QFilter[] getFilters(QFilter filter) {
        List<QFilter> filters = new ArrayList<>();
        // An extra filter supplied by the caller is added first; null adds nothing, which is how
        // countLicenseCert gets the unrestricted set.
        Optional.ofNullable(filter).ifPresent(filters::add);
        filters.add(new QFilter("isquitassignment", "=", Boolean.FALSE));
        filters.add(new QFilter("iscurrentdata", "=", Boolean.TRUE));
        filters.add(new QFilter("isdeleted", "=", Boolean.FALSE));
        filters.add(new QFilter("isprimary", "=", Boolean.TRUE));
        filters.add(new QFilter("postype.postcategory", "=", 1010L));
        filters.add(new QFilter("assignment.isprimary", "=", Boolean.TRUE));
        filters.add(new QFilter("assignment.isdeleted", "=", Boolean.FALSE));
        filters.add(new QFilter("assignment.orgtype", "=", 1010L));
        // Keeps only relations whose employee has a matching hrpi_empentrel row that is both hired
        // and current.
        filters.add(QFilter.join("employee", "hrpi_empentrel.employee",
                new QFilter("hrpi_empentrel.ishired", "=", Boolean.TRUE)
                        .and("hrpi_empentrel.iscurrentdata", "=", Boolean.TRUE)));
        filters.add(new QFilter("employee.iscurrentversion", "=", "1"));
        filters.add(new QFilter("employee.datastatus", "=", "1"));
        filters.add(new QFilter("employee.isprimary", "=", Boolean.TRUE));
        filters.add(new QFilter("employee.isdeleted", "=", Boolean.FALSE));
        // Excludes employees whose global person reference is 0.
        filters.add(new QFilter("employee.globalperson", "!=", 0L));
        return filters.toArray(new QFilter[0]);
    }

    /**
     * The data is the global person id, and the salt joins the global person number and employee
     * id with an underscore.
     */
    private String calSignData(DynamicObject empPosOrgRelDy) {
        long employeeId = empPosOrgRelDy.getLong("employee.id");
        long globalPersonId = empPosOrgRelDy.getLong("employee.globalperson.id");
        String globalPersonNumber = empPosOrgRelDy.getString("employee.globalperson.number");
        String data = String.valueOf(globalPersonId);
        // Example: number P001 and employee id 42 give the salt "P001_42", so a change to either
        // value changes the signature.
        String salt = String.format(Locale.ROOT, "%s_%d", globalPersonNumber, employeeId);
        return HRBizCertSignHelper.getSignData(data, salt);
    }

    private Map<Long, Long> convert2GlobalPersonIds(Set<Long> employeeIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_employee");
        // Employee ids with no record are absent from the map, and callers then skip them.
        DynamicObject[] employeeDys = serviceHelper.queryOriginalArray("id,globalperson.id",
                new QFilter[]{new QFilter("id", "in", employeeIds)});
        // If an id appears more than once, the first row wins.
        return Arrays.stream(employeeDys)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("globalperson.id"), (v1, v2) -> v1));
    }

    private Map<Long, DynamicObject> queryEmpPosOrgRelMap(Set<Long> globalPersonIds) {
        // The caller's ids are combined with the standard filters, so only current, primary and
        // hired relations are returned.
        QFilter filter = new QFilter("employee.globalperson", "in", globalPersonIds);
        HRBaseServiceHelper empPosOrgRelHelper = new HRBaseServiceHelper("hrpi_empposorgrel");
        DynamicObject[] empPosOrgRelDys = empPosOrgRelHelper.query("id,employee.empnumber,employee.name,"
                + "employee.id,employee.globalperson", getFilters(filter));
        LOG.info("empPosOrgRelDys length|{}", empPosOrgRelDys.length);
        // Keyed by global person id; if a person has several matching relations, the first one
        // read is used for signing.
        return Arrays.stream(empPosOrgRelDys)
                .collect(Collectors.toMap(dy -> dy.getLong("employee.globalperson.id"), dy -> dy, (v1, v2) -> v1));
    }
}
