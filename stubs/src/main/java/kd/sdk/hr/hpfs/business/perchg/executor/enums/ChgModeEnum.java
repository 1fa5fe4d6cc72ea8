// Stand-in of the platform class kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum: change modes of a change-record entry (the bill's change-type codes).
package kd.sdk.hr.hpfs.business.perchg.executor.enums;

public enum ChgModeEnum {
    UNCHANGED("0"),
    UPDATE("1"),
    ADD_NEW("2"),
    DELETE("3");

    private final String chgMode;

    ChgModeEnum(String chgMode) {
        this.chgMode = chgMode;
    }

    public String getChgMode() {
        return chgMode;
    }
}
