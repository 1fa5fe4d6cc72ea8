// Stand-in of the platform class kd.sdk.hr.hpfs.business.message.IMessageChannelHandler: sends a message on the channels it supports.
package kd.sdk.hr.hpfs.business.message;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public interface IMessageChannelHandler {

    boolean support(String channelType);

    HRMessageResult send(MessageInfo messageInfo, HRMessageRequest request, DynamicObject template);
}
