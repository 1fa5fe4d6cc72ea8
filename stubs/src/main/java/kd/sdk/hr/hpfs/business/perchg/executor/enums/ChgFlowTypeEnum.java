// Stand-in of the platform class kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgFlowTypeEnum: flow type of a department-employee entry with no flow.
package kd.sdk.hr.hpfs.business.perchg.executor.enums;

public enum ChgFlowTypeEnum {

    FLOW_UNRELATED("0");

    private final String flowType;

    ChgFlowTypeEnum(String flowType) {
        this.flowType = flowType;
    }

    public String getFlowType() {
        return flowType;
    }
}
