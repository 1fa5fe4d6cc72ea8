/*
 * Sends one HR message per request. It picks a template, gathers receivers, builds a MessageInfo,
 * lets extension plugins inspect or cancel it, trims receivers by white list, and hands the
 * message to the channel dispatcher. send runs this pipeline either on the caller's thread or on a
 * shared pool, and batchSend simply loops over send. The helpers are per-instance fields, and the
 * dispatcher loads its channel handlers once, when this service is built. Any exception inside the
 * pipeline becomes a failed HRMessageResult instead of being thrown.
 */
package kd.hr.hpfs.business.domain.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hpfs.business.message.HRMessageRequest;
import kd.sdk.hr.hpfs.business.message.HRMessageResult;
import kd.sdk.hr.hpfs.business.message.IHRMessageService;
import kd.sdk.hr.hpfs.business.message.extpoint.HRMessageAfterSendEventArgs;
import kd.sdk.hr.hpfs.business.message.extpoint.HRMessageBeforeSendEventArgs;
import kd.sdk.hr.hpfs.business.message.extpoint.IHRMessageExtPlugin;

/**
 * 消息中心服务实现类
 *
 */
public class HRMessageServiceImpl implements IHRMessageService {
    private static final Log LOG = LogFactory.getLog(HRMessageServiceImpl.class);
    /**
     * Static, so every instance of this service queues async sends on the same named pool.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("HRMessageService", 10, 2000);
    private static final String EXT_PLUGIN_CLASS = "kd.sdk.hr.hpfs.business.message.extpoint.IHRMessageExtPlugin";

    /**
     * The dispatcher's constructor scans for channel handlers, so each new service instance
     * repeats that scan.
     */
    private final MessageChannelDispatcher dispatcher = new MessageChannelDispatcher();
    private final MessageTemplateHelper templateHelper = new MessageTemplateHelper();
    private final RuleEngineAdapter ruleEngineAdapter = new RuleEngineAdapter();
    private final MessageWhiteListFilter whiteListFilter = new MessageWhiteListFilter();
    private final UserResolveHelper userResolveHelper = new UserResolveHelper();

    @Override
    public HRMessageResult send(HRMessageRequest request) {
        // On the async path, ok() is returned before anything is checked. A missing template or a
        // dispatch failure is only logged inside doSend and never reaches the caller. The current
        // RequestContext is handed to the pool so the task runs with it.
        if (request.isAsync()) {
            // 异步发送
            THREAD_POOL.execute(() -> doSend(request), RequestContext.getOrCreate());
            return HRMessageResult.ok();
        } else {
            return doSend(request);
        }
    }

    /**
     * 执行消息发送
     */
    private HRMessageResult doSend(HRMessageRequest request) {
        try {
            // 1. 模板解析 — 规则引擎未匹配到模板时直接用 templateNumber
            String templateNumber = resolveTemplateNumber(request.getAppId(), request.getRuleEngineSceneNumber(), request.getBuNumber(), request.getRuleEngineContext());
            // An empty string counts as no match, just like null, so the request's own
            // templateNumber is then used.
            if (templateNumber == null || templateNumber.isEmpty()) {
                templateNumber = request.getTemplateNumber();
            }

            if (templateNumber == null || templateNumber.isEmpty()) {
                String errorTip = ResManager.loadKDString("消息模板编码为空","HRMessageServiceImpl_0", "hr-hpfs-business", new Object[0]);
                return HRMessageResult.fail(errorTip);
            }

            // 2. 获取模板信息
            DynamicObject templateDy = templateHelper.getTemplate(templateNumber);
            if (templateDy == null) {
                LOG.warn("消息模板不存在: {}", templateNumber);
                String errorTip = ResManager.loadKDString("消息模板不存在：{0}","HRMessageServiceImpl_1", "hr-hpfs-business", new Object[]{ templateNumber });
                return HRMessageResult.fail(errorTip);
            }

            // 3. 接收人解析
            List<Long> bosUserIds = resolveReceivers(request);

            // 4. 构建消息体
            MessageInfo messageInfo = buildMessageInfo(request, templateDy, bosUserIds);

            // 构造消息事件参数，后面复用
            HRMessageBeforeSendEventArgs beforeArgs = new HRMessageBeforeSendEventArgs(request, messageInfo);

            // 5. 二开拦截——发送前
            invokeBeforeSend(beforeArgs);
            // A cancel by a plugin is reported as ok, not as a failure. Receivers stay unfiltered
            // and nothing is dispatched.
            if (beforeArgs.isCancel()) {
                LOG.info("消息发送被二开取消, bizDataId:{}", request.getBizDataId());
                return HRMessageResult.ok();
            }

            // 6. 白名单过滤
            whiteListFilter.filterReceivers(messageInfo, request.getAppId());

            // 7. 发送
            HRMessageResult result;
            // Dispatch runs under a notSupported transaction handle. try-with-resources closes
            // that handle even when dispatch throws.
            try (TXHandle ignored = TX.notSupported()) {
                result = dispatcher.dispatch(messageInfo, request, templateDy);
            }

            // 8. 二开拦截——发送后
            invokeAfterSend(new HRMessageAfterSendEventArgs(request, result));

            return result;
        } catch (Exception e) {
            LOG.error("消息发送异常, bizDataId:{}", request.getBizDataId(), e);
            // The caller gets only the exception message. The stack trace goes to the log with the
            // bizDataId.
            return HRMessageResult.fail(e.getMessage());
        }
    }

    @Override
    public Map<Long, HRMessageResult> batchSend(List<HRMessageRequest> requests) {
        // Results are keyed by bizDataId in request order. Two requests with the same id leave
        // only the later result. For async requests, each value is the immediate ok() from send,
        // not the final outcome.
        Map<Long, HRMessageResult> results = new LinkedHashMap<>(requests.size());
        for (HRMessageRequest request : requests) {
            results.put(request.getBizDataId(), send(request));
        }
        return results;
    }

    @Override
    public void retractMessage(Long messageId) {
        MessageCenterServiceHelper.retractMessage(messageId);
    }

    @Override
    public void deleteMessage(Long messageId) {
        MessageCenterServiceHelper.deleteMessage(Collections.singletonList(messageId));
    }

    @Override
    public String resolveTemplateNumber(String appId, String sceneNumber, String buNumber, Map<String, Object> context) {
        // A null or empty scene skips the rule engine, and the null it returns makes doSend fall
        // back to the request's templateNumber.
        if (sceneNumber == null || sceneNumber.isEmpty()) {
            return null;
        }
        return ruleEngineAdapter.matchTemplateNumber(appId, sceneNumber, buNumber, context);
    }

    /**
     * 解析接收人，合并 bosUserIds 和 employeeIds (转换为 bosUserIds)
     */
    private List<Long> resolveReceivers(HRMessageRequest request) {

        // Direct user ids come first, then the converted employee ids. Duplicates are kept, and
        // the list may be empty when neither source is given.
        List<Long> allUserIds = new ArrayList<>();

        // 直接传入的 bosUserIds
        if (request.getReceiverUserIds() != null) {
            allUserIds.addAll(request.getReceiverUserIds());
        }

        // 通过 employeeIds 解析为 bosUserIds
        if (request.getReceiverEmployeeIds() != null && !request.getReceiverEmployeeIds().isEmpty()) {
            List<Long> converted = userResolveHelper.employeeIdsToBosUserIds(request.getReceiverEmployeeIds());
            // A null result from the conversion adds nothing and is not an error.
            if (converted != null) {
                allUserIds.addAll(converted);
            }
        }
        return allUserIds;
    }

    /**
     * 构建 MessageInfo
     */
    private MessageInfo buildMessageInfo(HRMessageRequest request, DynamicObject templateDy, List<Long> bosUserIds) {
        String templateNumber = templateDy.getString("number");
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setTemplateNumber(templateNumber);
        messageInfo.setBizDataId(request.getBizDataId());
        messageInfo.setSource(request.getAppId());

        // 从模板获取渠道和类型配置
        String msgChannel = templateDy.getString("msgchannel");
        String msgType = templateDy.getString("msgtype");
        // The entity value is the id field of the template's msgentity reference, or null when the
        // template has none.
        String entityNumber = templateDy.getDynamicObject("msgentity") != null
                ? templateDy.getDynamicObject("msgentity").getString("id") : null;

        messageInfo.setNotifyType(msgChannel);
        messageInfo.setMessageType(msgType);


        // 设置业务实体
        if (request.getBizDataId() != null && request.getBizDataId() != 0) {
            messageInfo.setEntityNumber(entityNumber);
        }

        // 接收人
        if (!bosUserIds.isEmpty()) {
            messageInfo.setUserIds(bosUserIds);
        }

        // 扩展参数
        Map<String, Object> params = new HashMap<>();
        if (request.getReceiverPhones() != null && !request.getReceiverPhones().isEmpty()) {
            params.put("phone", request.getReceiverPhones());
        }
        if (request.getReceiverEmails() != null && !request.getReceiverEmails().isEmpty()) {
            params.put("email", request.getReceiverEmails());
        }

        // tplParams is handed to parseTemplateContent and merged after extraParams, so on a
        // clashing key the template value wins. The precedence is phone/email, then extraParams,
        // then template params.
        Map<String, Object> tplParams = new HashMap<>(16);
        // 消息标题、消息内容
        templateHelper.parseTemplateContent(request, templateDy, tplParams, messageInfo);

        if (request.getExtraParams() != null) {
            params.putAll(request.getExtraParams());
        }

        // 将消息模型参数放置
        params.putAll(tplParams);
        // 将手机号/邮箱同时放在 model_phone/model_email 中
        if (params.containsKey("phone")) {
            params.put("model_phone", params.get("phone"));
        }

        if (params.containsKey("email")) {
            params.put("model_email", params.get("email"));
        }

        messageInfo.setParams(params);

        // 消息标题 (LocaleString)
        if (request.getTitle() != null && !request.getTitle().isEmpty()) {
            messageInfo.setMessageTitle(new LocaleString(request.getTitle()));
        }

        // 消息内容 (LocaleString)
        if (request.getContent() != null && !request.getContent().isEmpty()) {
            messageInfo.setMessageContent(new LocaleString(request.getContent()));
        }

        // 消息标识
        if (request.getMessageTag() != null) {
            messageInfo.setMessageTag(request.getMessageTag());
        } else {
            // 从模板获取标签
            messageInfo.setMessageTag(templateDy.getLocaleString("name"));
        }

        // 消息标题为空时依次用请求标题、消息标识、消息内容兜底
        if (HRObjectUtils.isEmpty(messageInfo.getMessageTitle())) {
            if (!HRStringUtils.isBlank(request.getTitle())) {
                messageInfo.setMessageTitle(new LocaleString(request.getTitle()));
            } else if (!HRObjectUtils.isEmpty(messageInfo.getMessageTag())) {
                messageInfo.setMessageTitle(messageInfo.getMessageTag());
            } else {
                messageInfo.setMessageTitle(new LocaleString(messageInfo.getContent()));
            }
        }

        // 单据跳转相关
        if (request.getContentUrl() != null) {
            messageInfo.setContentUrl(request.getContentUrl());
        }
        if (request.getMobContentUrl() != null) {
            messageInfo.setMobContentUrl(request.getMobContentUrl());
        }

        // 关联实体
        if (request.getNestEntityNumber() != null) {
            messageInfo.setNestEntityNumber(request.getNestEntityNumber());
        }
        if (request.getNestBillId() != null) {
            messageInfo.setNestBillId(request.getNestBillId());
        }
        if (request.getNestBillNo() != null) {
            messageInfo.setNestBillno(request.getNestBillNo());
        }

        // 发送人、发送时间
        String senderName = ResManager.loadKDString("系统发送", "HRMessageServiceImpl_2",
                "hr-hpfs-business", new Object[0]);
        // The sender name is always the localized system-sender text, and the send time is the
        // moment the message is built, not when it is dispatched.
        messageInfo.setMessageSenderName(new LocaleString(senderName));
        messageInfo.setSendTime(new Date());

        return messageInfo;
    }

    /**
     * 发送前二开拦截
     */
    private void invokeBeforeSend(HRMessageBeforeSendEventArgs args) {
        try {
            // A fresh proxy is built on every call. Any exception is only logged, so a failing
            // plugin neither cancels nor stops the send.
            HRPluginProxy<IHRMessageExtPlugin> proxy =
                    HRPlugInProxyFactory.create(null, IHRMessageExtPlugin.class, EXT_PLUGIN_CLASS, null);
            proxy.callReplace(extPlugin -> {
                extPlugin.beforeSend(args);
                return null;
            });
        } catch (Exception e) {
            LOG.warn("invokeBeforeSend error", e);
        }
    }

    /**
     * 发送后二开拦截
     */
    private void invokeAfterSend(HRMessageAfterSendEventArgs args) {
        try {
            // As with beforeSend, plugin errors are logged and swallowed, so the result already
            // produced is still returned.
            HRPluginProxy<IHRMessageExtPlugin> proxy =
                    HRPlugInProxyFactory.create(null, IHRMessageExtPlugin.class, EXT_PLUGIN_CLASS, null);
            proxy.callReplace(extPlugin -> {
                extPlugin.afterSend(args);
                return null;
            });
        } catch (Exception e) {
            LOG.warn("invokeAfterSend error", e);
        }
    }
}
