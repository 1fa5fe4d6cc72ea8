// Stand-in of the platform class kd.bos.workflow.engine.msg.info.MessageInfo: one message for the message centre.
package kd.bos.workflow.engine.msg.info;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Holds one message's fields for the in-memory message centre as plain get/set pairs, and the
 * centre sets the id when it sends. The content address, mobile content address, nested bill
 * fields and send time can be set but have no getters, so nothing here reads them back. getContent
 * gives the content text in the current language, or null when no content is set.
 */
public class MessageInfo {
    private Long id;
    private String templateNumber;
    private Long bizDataId;
    private String source;
    private String notifyType;
    private String messageType;
    private String entityNumber;
    private List<Long> userIds;
    private Map<String, Object> params;
    private LocaleString messageTitle;
    private LocaleString messageContent;
    private LocaleString messageTag;
    private String contentUrl;
    private String mobContentUrl;
    private String nestEntityNumber;
    private Long nestBillId;
    private String nestBillno;
    private LocaleString messageSenderName;
    private Date sendTime;
    private String smsTemplate;
    private Map<String, String> smsVariables;

    /** Set by the message centre when the message is sent. */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** The live list (callers may edit it in place). */
    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public LocaleString getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(LocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public LocaleString getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(LocaleString messageContent) {
        this.messageContent = messageContent;
    }

    /** The content text in the current language, null when there is none. */
    public String getContent() {
        return messageContent == null ? null : messageContent.getLocaleValue();
    }

    public LocaleString getMessageTag() {
        return messageTag;
    }

    public void setMessageTag(LocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public void setMobContentUrl(String mobContentUrl) {
        this.mobContentUrl = mobContentUrl;
    }

    public void setNestEntityNumber(String nestEntityNumber) {
        this.nestEntityNumber = nestEntityNumber;
    }

    public void setNestBillId(Long nestBillId) {
        this.nestBillId = nestBillId;
    }

    public void setNestBillno(String nestBillno) {
        this.nestBillno = nestBillno;
    }

    public LocaleString getMessageSenderName() {
        return messageSenderName;
    }

    public void setMessageSenderName(LocaleString messageSenderName) {
        this.messageSenderName = messageSenderName;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    /** The short-message template and its variables (short-message channels). */
    public void setNewSmsMessageInfo(String smsTemplate, Map<String, String> smsVariables) {
        this.smsTemplate = smsTemplate;
        this.smsVariables = smsVariables;
    }

    public String getSmsTemplate() {
        return smsTemplate;
    }

    public Map<String, String> getSmsVariables() {
        return smsVariables;
    }
}
