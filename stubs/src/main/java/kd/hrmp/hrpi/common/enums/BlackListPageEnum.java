// Stand-in of the platform enum kd.hrmp.hrpi.common.enums.BlackListPageEnum: the labels of the blacklist page fields a change log names.
package kd.hrmp.hrpi.common.enums;

public enum BlackListPageEnum {
    NAME("name", "姓名"),
    PHONE("phone", "电话"),
    EMAIL("email", "邮箱"),
    GENDER("gender", "性别"),
    NATION("nation", "民族"),
    TOREASON("toreason", "不予聘用原因"),
    REASONDETAIL("reasondetail", "详情说明"),
    CARDINFO("cardinfo", "证件信息");

    private final String key;
    private final String value;

    BlackListPageEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /** The label of a field key; null for a key the page does not have. */
    public static String getValueByKey(String key) {
        for (BlackListPageEnum item : values()) {
            if (item.key.equals(key)) {
                return item.value;
            }
        }
        return null;
    }
}
