// Stand-in of the platform class kd.bos.message.channel.model.MsgChannelInfo: a message channel's category.
package kd.bos.message.channel.model;

public class MsgChannelInfo {
    private final String category;

    public MsgChannelInfo(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }
}
