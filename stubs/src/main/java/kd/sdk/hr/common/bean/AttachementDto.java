// Stand-in of the platform class kd.sdk.hr.common.bean.AttachementDto: a source and target entity with their attachment panel keys.
package kd.sdk.hr.common.bean;

public class AttachementDto {
    private final String hrpiEntityNumber;
    private final String hcfEntityNumber;
    private final String hrpiAttachmentpanelKey;
    private final String hcfAttachmentpanelKey;

    public AttachementDto(String hrpiEntityNumber, String hcfEntityNumber, String hrpiAttachmentpanelKey,
            String hcfAttachmentpanelKey) {
        this.hrpiEntityNumber = hrpiEntityNumber;
        this.hcfEntityNumber = hcfEntityNumber;
        this.hrpiAttachmentpanelKey = hrpiAttachmentpanelKey;
        this.hcfAttachmentpanelKey = hcfAttachmentpanelKey;
    }

    public String getHrpiEntityNumber() {
        return hrpiEntityNumber;
    }

    public String getHcfEntityNumber() {
        return hcfEntityNumber;
    }

    public String getHrpiAttachmentpanelKey() {
        return hrpiAttachmentpanelKey;
    }

    public String getHcfAttachmentpanelKey() {
        return hcfAttachmentpanelKey;
    }
}
