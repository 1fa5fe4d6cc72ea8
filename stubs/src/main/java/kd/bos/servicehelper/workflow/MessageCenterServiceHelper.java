// Stand-in of the platform class kd.bos.servicehelper.workflow.MessageCenterServiceHelper: an in-memory message centre that sends, retracts and deletes messages and records each step.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import standin.Recorder;
import standin.Store;

public class MessageCenterServiceHelper {
    private static final Map<Long, MessageInfo> SENT = new LinkedHashMap<>();
    private static final Map<Long, String> STATUS = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong();

    static {
        Store.onReset(() -> {
            synchronized (SENT) {
                SENT.clear();
                STATUS.clear();
                IDS.set(0);
            }
        });
    }

    /**
     * Sends each message to its users (or to the phones/emails in its params) and gives it an id
     * (1, 2, ... from the start of a run). A message with no receiver at all is refused: success
     * false, data the reason; nothing of that batch is sent.
     */
    public static Map<String, Object> batchSendMessages(List<MessageInfo> messages) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (MessageInfo message : messages) {
            if (!hasReceiver(message)) {
                result.put("success", Boolean.FALSE);
                result.put("data", "no receiver for message " + text(message.getMessageTitle()));
                return result;
            }
        }
        List<Long> ids = new ArrayList<>();
        synchronized (SENT) {
            for (MessageInfo message : messages) {
                message.setId(IDS.incrementAndGet());
                SENT.put(message.getId(), message);
                STATUS.put(message.getId(), "sent");
                ids.add(message.getId());
                Recorder.record("message sent", describe(message));
            }
        }
        result.put("success", Boolean.TRUE);
        result.put("data", ids);
        return result;
    }

    /** Marks a sent message as retracted; the record gives the status it had (null: unknown id). */
    public static void retractMessage(Long messageId) {
        change(messageId, "sent", "retracted");
    }

    /** Marks sent or retracted messages as deleted, recorded like retractMessage. */
    public static void deleteMessage(List<Long> messageIds) {
        for (Long id : messageIds) {
            change(id, null, "deleted");
        }
    }

    /** Moves the message to the new status if it exists, is not deleted and has the expected status (null: any). */
    private static void change(Long id, String expected, String status) {
        synchronized (SENT) {
            String before = STATUS.get(id);
            boolean done = before != null && !"deleted".equals(before) && (expected == null || expected.equals(before));
            if (done) {
                STATUS.put(id, status);
            }
            Map<String, Object> detail = new LinkedHashMap<>();
            detail.put("id", id);
            detail.put("before", before);
            detail.put("done", done);
            if (before != null) {
                detail.put("title", text(SENT.get(id).getMessageTitle()));
                detail.put("to", SENT.get(id).getUserIds());
            }
            Recorder.record("message " + status, detail);
        }
    }

    private static boolean hasReceiver(MessageInfo message) {
        Map<String, Object> params = message.getParams();
        return message.getUserIds() != null && !message.getUserIds().isEmpty()
                || params != null && (params.get("phone") != null || params.get("email") != null);
    }

    private static Map<String, Object> describe(MessageInfo message) {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("id", message.getId());
        detail.put("template", message.getTemplateNumber());
        detail.put("channel", message.getNotifyType());
        detail.put("type", message.getMessageType());
        detail.put("source", message.getSource());
        detail.put("entity", message.getEntityNumber());
        detail.put("bizDataId", message.getBizDataId());
        detail.put("to", message.getUserIds());
        detail.put("title", text(message.getMessageTitle()));
        detail.put("content", text(message.getMessageContent()));
        detail.put("tag", text(message.getMessageTag()));
        detail.put("sender", text(message.getMessageSenderName()));
        detail.put("params", message.getParams());
        if (message.getSmsTemplate() != null) {
            detail.put("smsTemplate", message.getSmsTemplate());
            detail.put("smsVariables", message.getSmsVariables());
        }
        return detail;
    }

    private static String text(LocaleString value) {
        return value == null ? null : value.getLocaleValue();
    }
}
