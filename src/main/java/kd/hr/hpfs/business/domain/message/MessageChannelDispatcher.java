/*
 * Routes a built message to a channel handler chosen by the template's msgchannel value. Handlers
 * are discovered through ServiceLoader when the dispatcher is constructed and are then fixed for
 * its lifetime. dispatch asks each handler in load order and falls back to the default handler.
 */
package kd.hr.hpfs.business.domain.message;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hpfs.business.domain.message.channel.DefaultMessageChannelHandler;
import kd.sdk.hr.hpfs.business.message.HRMessageRequest;
import kd.sdk.hr.hpfs.business.message.HRMessageResult;
import kd.sdk.hr.hpfs.business.message.IMessageChannelHandler;

/**
 * 消息渠道分发器，通过SPI扫描IMessageChannelHandler注册渠道处理器，按渠道类型分发执行
 *
 */
public class MessageChannelDispatcher {
    private static final Log LOG = LogFactory.getLog(MessageChannelDispatcher.class);

    /**
     * 已注册的渠道处理器列表
     */
    private final List<IMessageChannelHandler> handlers = new ArrayList<>();

    public MessageChannelDispatcher() {
        this.loadCustomHandlers();
    }

    /**
     * 加载自定义渠道处理器 (SPI)
     */
    private void loadCustomHandlers() {
        // If loading fails partway, handlers added before the failure stay registered and the
        // dispatcher still works with them.
        try {
            ServiceLoader<IMessageChannelHandler> loader = ServiceLoader.load(IMessageChannelHandler.class);
            for (IMessageChannelHandler handler : loader) {
                this.handlers.add(handler);
                LOG.info("加载自定义消息渠道处理器: {}", handler.getClass().getName());
            }
        } catch (Exception | ServiceConfigurationError e) {
            LOG.warn("加载自定义消息渠道处理器失败", e);
        }
    }

    /**
     * 按渠道类型分发发送
     */
    public HRMessageResult dispatch(MessageInfo messageInfo, HRMessageRequest request, DynamicObject template) {
        String channelType = template.getString("msgchannel");

        // 1. 查找支持该渠道的自定义处理器
        for (IMessageChannelHandler handler : this.handlers) {
            if (handler.support(channelType)) {
                LOG.warn("匹配到的渠道处理器, channelType:{}", channelType);
                return handler.send(messageInfo, request, template);
            }
        }

        // 2. 使用内置默认通道
        LOG.warn("未找到匹配的渠道处理器, channelType:{}, 使用默认处理器", channelType);
        // A new default handler is created for every unmatched dispatch rather than kept.
        return new DefaultMessageChannelHandler().send(messageInfo, request, template);
    }
}
