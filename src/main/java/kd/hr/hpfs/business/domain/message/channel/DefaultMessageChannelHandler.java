/*
 * Sends a workflow message through the message center as a catch-all channel handler. It claims
 * every channel type and reports the outcome as an HRMessageResult instead of throwing.
 */
package kd.hr.hpfs.business.domain.message.channel;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.sdk.hr.hpfs.business.message.HRMessageRequest;
import kd.sdk.hr.hpfs.business.message.HRMessageResult;
import kd.sdk.hr.hpfs.business.message.IMessageChannelHandler;

public class DefaultMessageChannelHandler implements IMessageChannelHandler {

    private static final Log LOG = LogFactory.getLog(DefaultMessageChannelHandler.class);

    @Override
    public boolean support(String channelType) {
        return true;
    }

    @Override
    public HRMessageResult send(MessageInfo messageInfo, HRMessageRequest request, DynamicObject template) {
        try {
            // The single message is wrapped in a one-element list so the batch API can be used;
            // the request and template arguments are not consulted.
            Map<String, Object> result = MessageCenterServiceHelper.batchSendMessages(Collections.singletonList(messageInfo));
            // Only an explicit Boolean false counts as failure; a missing or null success entry
            // falls through to ok().
            if (Boolean.FALSE.equals(result.get("success"))) {
                String errorTip = ResManager.loadKDString("发送失败", "DefaultMessageChannelHandler_0", "hr-hpfs-business");
                // Uses the data entry as the error text and falls back to the localized tip when
                // that key is absent.
                String errMsg = String.valueOf(result.getOrDefault("data", errorTip));
                LOG.error("消息发送失败: {}", errMsg);
                return HRMessageResult.fail(errMsg);
            }
            return HRMessageResult.ok();
        } catch (Exception e) {
            LOG.error("消息发送异常", e);
            return HRMessageResult.fail(e.getMessage());
        }
    }
}
