// Stand-in of the platform class kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum: the codes a change bill's perchgstatus holds.
package kd.sdk.hr.hpfs.common.enums;

public enum PerChgStatusEnum {
    SUCCESS("1", "Change succeeded"),
    SMALLEST_SUCCESS("2", "Smallest closed loop succeeded"),
    SYNC_ATTMENT_S("3", "Attachment sync succeeded"),
    SYNC_ATTMENT_F("4", "Attachment sync failed");

    private final String code;
    private final String desc;

    PerChgStatusEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
