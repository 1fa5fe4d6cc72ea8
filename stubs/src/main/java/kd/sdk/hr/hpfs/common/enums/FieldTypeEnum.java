// Stand-in of the platform class kd.sdk.hr.hpfs.common.enums.FieldTypeEnum: field types of the person-field catalogue, by property class.
package kd.sdk.hr.hpfs.common.enums;

import kd.bos.dataentity.resource.MultiLangEnumBridge;

public enum FieldTypeEnum {
    BASEDATA("basedata", "kd.bos.entity.property.BasedataProp",
            new MultiLangEnumBridge("基础资料", "FieldTypeEnum_0", "hr-hpfs-common")),
    ATTACHMENTPANEL("attachmentpanel", null,
            new MultiLangEnumBridge("附件面板", "FieldTypeEnum_1", "hr-hpfs-common"));

    private final String name;
    private final String className;
    private final MultiLangEnumBridge multiLangEnumBridge;

    FieldTypeEnum(String name, String className, MultiLangEnumBridge multiLangEnumBridge) {
        this.name = name;
        this.className = className;
        this.multiLangEnumBridge = multiLangEnumBridge;
    }

    public String getName() {
        return name;
    }

    public MultiLangEnumBridge getMultiLangEnumBridge() {
        return multiLangEnumBridge;
    }

    /** The type whose property class has the given name, or null. */
    public static FieldTypeEnum getFieldTypeByClassName(String className) {
        for (FieldTypeEnum type : values()) {
            if (type.className != null && type.className.equals(className)) {
                return type;
            }
        }
        return null;
    }
}
