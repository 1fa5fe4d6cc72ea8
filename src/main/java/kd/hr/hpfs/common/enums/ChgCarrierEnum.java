/*
 * Carriers a change guide (hpfs_chgguidebase.carrier) can be bound to.
 */
package kd.hr.hpfs.common.enums;

public enum ChgCarrierEnum {

    // 变动动作
    CARRIER_ACTION("1");

    private final String code;

    ChgCarrierEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
