// Stand-in of the platform class kd.bos.dataentity.resource.MultiLangEnumBridge: the localizable label of an enum constant.
package kd.bos.dataentity.resource;

public class MultiLangEnumBridge {
    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }
}
