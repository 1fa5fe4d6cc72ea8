/*
 * Operation codes of a blacklist log: 1 add, 2 remove, 3 modify.
 */
package kd.hr.hpfs.common.enums;

public enum BlackListLogEnum {

    // 增加
    ADD("1"),
    // 删除
    REMOVE("2"),
    // 修改
    UPDATE("3");

    private final String value;

    BlackListLogEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
