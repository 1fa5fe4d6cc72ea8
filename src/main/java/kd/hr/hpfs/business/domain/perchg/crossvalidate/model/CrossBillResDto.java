/*
 * Flattens one change-record DynamicObject into a plain transfer object describing a bill found by
 * a cross-transaction lookup. The static format method is the only place that fills it. It copies
 * header fields straight from the record, then scans the record's "entryentity" rows to pick out
 * the pre-change ids of the person, employee, managing scope and assignment entities that the
 * change touched. Callers get a detached object they can compare or serialize without holding the
 * record.
 */
package kd.hr.hpfs.business.domain.perchg.crossvalidate.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * <p>
 * 获取目标单子返回的结构体
 * <p/>
 */
public class CrossBillResDto {

    /**
     * 事务变动id
     */
    private Long chgRecordId;

    /**
     * action的id
     */
    private Long actionId;

    /**
     * action名称
     */
    private String actionName;

    /**
     * chgCategoryId
     */
    private Long chgCategoryId;

    /**
     * chgCategoryName
     */
    private String chgCategoryName;

    /**
     * 单据id
     */
    private Long billId;

    /**
     * 单据来源
     */
    private String billSource;

    /**
     * 单据编码
     */
    private String billNo;

    /**
     * 生效日期
     */
    private Long effectTime;

    /**
     * 状态
     */
    private String status;

    /**
     * 单据的人员id
     */
    private Long personId;

    /**
     * 单据的员工id
     */
    private Long employeeId;

    /**
     * 管理范围id
     */
    private Long managingScopeId;

    /**
     * 人员任职经历id
     */
    private Long depEmpId;

    public Long getChgRecordId() {
        return chgRecordId;
    }

    public void setChgRecordId(Long chgRecordId) {
        this.chgRecordId = chgRecordId;
    }

    public Long getActionId() {
        return actionId;
    }

    public void setActionId(Long actionId) {
        this.actionId = actionId;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public Long getChgCategoryId() {
        return chgCategoryId;
    }

    public void setChgCategoryId(Long chgCategoryId) {
        this.chgCategoryId = chgCategoryId;
    }

    public String getChgCategoryName() {
        return chgCategoryName;
    }

    public void setChgCategoryName(String chgCategoryName) {
        this.chgCategoryName = chgCategoryName;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillSource() {
        return billSource;
    }

    public void setBillSource(String billSource) {
        this.billSource = billSource;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getEffectTime() {
        return effectTime;
    }

    public void setEffectTime(Long effectTime) {
        this.effectTime = effectTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Long getManagingScopeId() {
        return managingScopeId;
    }

    public void setManagingScopeId(Long managingScopeId) {
        this.managingScopeId = managingScopeId;
    }

    public Long getDepEmpId() {
        return depEmpId;
    }

    public void setDepEmpId(Long depEmpId) {
        this.depEmpId = depEmpId;
    }

    /**
     * 将变动记录格式化为结构体
     *
     * @param record 返回的单子
     * @return 返回格式化的结果
     */
    public static CrossBillResDto format(DynamicObject record) {
        // A fresh instance is built on every call, so nothing is shared between results.
        CrossBillResDto crossBillRes = new CrossBillResDto();
        crossBillRes.setBillId(record.getLong("bill"));
        crossBillRes.setBillNo(record.getString("billno"));
        crossBillRes.setBillSource(record.getString("billsource.number"));
        // chgRecordId is the record's own id, while billId above is the id of the bill the record
        // points to.
        crossBillRes.setChgRecordId(record.getLong("id"));
        crossBillRes.setActionId(record.getLong("chgaction.id"));
        crossBillRes.setActionName(record.getString("chgaction.name"));
        crossBillRes.setChgCategoryId(record.getLong("chgcategory.id"));
        crossBillRes.setChgCategoryName(record.getString("chgcategory.name"));
        // Stored as epoch milliseconds via Date.getTime, so a record must carry an effect time for
        // this line to succeed.
        crossBillRes.setEffectTime(record.getDate("effecttime").getTime());
        crossBillRes.setStatus(record.getString("datastatus"));
        // Each pass below walks the whole entry collection once, keyed by the changed entity's
        // number, so four entity types cost four scans.
        DynamicObjectCollection collection = record.getDynamicObjectCollection("entryentity");
        // Only the "idbefore" value is kept, meaning the id as it was before the change, not after
        // it.
        collection.stream().filter(row -> HRStringUtils.equals("hrpi_person", row.getString("chgentity.number")))
            .forEach(row -> crossBillRes.setPersonId(row.getLong("idbefore")));
        collection.stream().filter(row -> HRStringUtils.equals("hrpi_employee", row.getString("chgentity.number")))
            .forEach(row -> crossBillRes.setEmployeeId(row.getLong("idbefore")));
        collection.stream().filter(row -> HRStringUtils.equals("hrpi_managingscope", row.getString("chgentity.number")))
            .forEach(row -> crossBillRes.setManagingScopeId(row.getLong("idbefore")));
        // Rows whose chgentity number matches none of the four values are ignored entirely.
        collection.stream().filter(row -> HRStringUtils.equals("hrpi_depemp", row.getString("chgentity.number")))
            .forEach(row -> crossBillRes.setDepEmpId(row.getLong("idbefore")));
        return crossBillRes;
    }
}
