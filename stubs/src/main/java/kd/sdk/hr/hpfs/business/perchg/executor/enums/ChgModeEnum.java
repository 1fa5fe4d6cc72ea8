// Stand-in of the platform class kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum: change modes of a change-record entry.
package kd.sdk.hr.hpfs.business.perchg.executor.enums;

public enum ChgModeEnum {

    ADD_NEW("0"),
    MODIFY("1"),
    UNCHANGED("3");

    private final String chgMode;

    ChgModeEnum(String chgMode) {
        this.chgMode = chgMode;
    }

    public String getChgMode() {
        return chgMode;
    }
}
