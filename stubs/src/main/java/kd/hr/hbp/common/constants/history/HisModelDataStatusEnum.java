// Stand-in of the platform enum kd.hr.hbp.common.constants.history.HisModelDataStatusEnum: data statuses of versioned rows.
package kd.hr.hbp.common.constants.history;

public enum HisModelDataStatusEnum {
    EFFECTING("1");

    private final String status;

    HisModelDataStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
