// Stand-in of the platform class kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgFlowTypeEnum: flow types of a department-employee change entry.
package kd.sdk.hr.hpfs.business.perchg.executor.enums;

public enum ChgFlowTypeEnum {
    FLOW_UNRELATED("0"),
    FLOW_IN("1"),
    FLOW_OUT("2");

    private final String flowType;

    ChgFlowTypeEnum(String flowType) {
        this.flowType = flowType;
    }

    public String getFlowType() {
        return flowType;
    }
}
