/*
 * Carries the inputs of a cross-transaction validation request: action, employee, assignment,
 * effect time and the caller's bill number. The static format method builds it from a loosely
 * typed parameter map, so the map's value types must match the field types exactly.
 */
package kd.hr.hpfs.business.domain.perchg.crossvalidate.model;

import java.util.Map;

/**
 *<p>
 * 跨事务校验接口的参数
 *<p/>
 */
public class CrossValidateParamDTO {

    /**
     * actionId
     * */
    private String actionId;

    /**
     * 生效日期
     * */
    private Long effectTime;

    /**
     * 员工id
     * */
    private String employeeId;

    /**
     * 人员任职经历id
     * */
    private String assignmentId;

    /**
     * 单据编号
     * */
    private String billNo;

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public Long getEffectTime() {
        return effectTime;
    }

    public void setEffectTime(Long effectTime) {
        this.effectTime = effectTime;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public String getAssignmentId() {
        return assignmentId;
    }

    public void setAssignmentId(String assignmentId) {
        this.assignmentId = assignmentId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /**
     * 数据格式化
     * */
    public static CrossValidateParamDTO format(Map<String, Object> param) {
        CrossValidateParamDTO crossValidateParam = new CrossValidateParamDTO();
        // Missing keys simply leave the field null; a present value of another type throws
        // ClassCastException.
        crossValidateParam.setActionId((String) param.get("actionId"));
        crossValidateParam.setEmployeeId((String) param.get("employeeId"));
        crossValidateParam.setAssignmentId((String) param.get("assignmentId"));
        // effectTime must arrive as a Long; a boxed Integer such as 1000 fails this cast even
        // though the number would fit.
        crossValidateParam.setEffectTime((Long) param.get("effectTime"));
        // This bill number is later copied into the result's billNoSource field, tying the result
        // back to the requesting bill.
        crossValidateParam.setBillNo((String) param.get("billNo"));
        return crossValidateParam;
    }
}
