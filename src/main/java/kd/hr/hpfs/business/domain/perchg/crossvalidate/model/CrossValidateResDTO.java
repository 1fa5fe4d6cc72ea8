/*
 * Holds one hit returned by a cross-transaction check: a conflicting change record together with
 * the rule that matched it and the verdict and message that rule prescribes. The static format
 * method joins three sources into this shape: the change record gives bill and category details,
 * the cross rule gives the committed transaction plus the result and notice text, and the request
 * parameters give the caller's own bill number. All ids other than the category id are exposed as
 * strings, so callers need no further conversion before returning them.
 */
package kd.hr.hpfs.business.domain.perchg.crossvalidate.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 *<p>
 * 跨事务校验返回结果
 *<p/>
 */
public class CrossValidateResDTO {

    /** actionId
     * */
    private String actionId;

    /** actionName
     * */
    private String actionName;

    /**
     *单据id
     * */
    private String billId;

    /**
     * 单据来源
     * */
    private String billSource;

    /**
     * 跨事务校验结果
     * */
    private String crossValidRes;

    /**
     * 跨事务校验提示
     * */
    private String crossValidNoti;

    /**
     * 单据编码
     * */
    private String billNo;

    /**
     * 生效日期
     * */
    private Long effectTime;

    /**
     * 当前业务对应单据编号
     * */
    private String billNoSource;

    /**
     * categoryId
     * */
    private Long categoryId;

    /**
     * categoryName
     * */
    private String categoryName;

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillSource() {
        return billSource;
    }

    public void setBillSource(String billSource) {
        this.billSource = billSource;
    }

    public String getCrossValidRes() {
        return crossValidRes;
    }

    public void setCrossValidRes(String crossValidRes) {
        this.crossValidRes = crossValidRes;
    }

    public String getCrossValidNoti() {
        return crossValidNoti;
    }

    public void setCrossValidNoti(String crossValidNoti) {
        this.crossValidNoti = crossValidNoti;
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

    public String getBillNoSource() {
        return billNoSource;
    }

    public void setBillNoSource(String billNoSource) {
        this.billNoSource = billNoSource;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * 格式化返回结果
     * @param record record记录
     * @param crossRule 跨事务校验规则
     * @param crossValidateParam 入参
     * */
    public static CrossValidateResDTO format(DynamicObject record, DynamicObject crossRule,
                                             CrossValidateParamDTO crossValidateParam) {
        // The chgcategory reference must be present, because its id and name are read directly
        // further down.
        CrossValidateResDTO crossValidateRes = new CrossValidateResDTO();
        DynamicObject chgCategory = record.getDynamicObject("chgcategory");
        // The numeric id of the rule's committed transaction becomes text here; for example 1234
        // becomes "1234".
        crossValidateRes.setActionId(String.valueOf(crossRule.getLong("committedtrans.id")));
        crossValidateRes.setActionName(crossRule.getString("committedtrans.name"));
        crossValidateRes.setBillId(record.getString("bill"));
        // The bill source is taken as the number of the referenced source, as CrossBillResDto
        // reads it too.
        crossValidateRes.setBillSource(record.getString("billsource.number"));
        crossValidateRes.setBillNo(record.getString("billno"));
        // Verdict and notice come from the rule, not from the record, so every record matched by
        // the same rule carries identical text.
        crossValidateRes.setCrossValidRes(crossRule.getString("crossresult"));
        crossValidateRes.setCrossValidNoti(crossRule.getString("crossnoti"));
        // Epoch milliseconds, which requires the record to have an effect time.
        crossValidateRes.setEffectTime(record.getDate("effecttime").getTime());
        // billNo above identifies the conflicting record's bill, while billNoSource identifies the
        // bill that started the check.
        crossValidateRes.setBillNoSource(crossValidateParam.getBillNo());
        crossValidateRes.setCategoryId(chgCategory.getLong("id"));
        crossValidateRes.setCategoryName(chgCategory.getString("name"));
        return crossValidateRes;
    }
}
