// Stand-in of the platform class kd.sdk.hr.hpfs.business.message.HRMessageRequest: what to send, to whom, from which template.
package kd.sdk.hr.hpfs.business.message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class HRMessageRequest {
    private String appId;
    private String templateNumber;
    private String ruleEngineSceneNumber;
    private String buNumber;
    private Map<String, Object> ruleEngineContext;
    private Long bizDataId;
    private boolean async;
    private List<Long> receiverUserIds;
    private List<Long> receiverEmployeeIds;
    private List<String> receiverPhones;
    private List<String> receiverEmails;
    private Map<String, Object> templateParams = new HashMap<>();
    private Map<String, Object> extraParams;
    private String title;
    private String content;
    private LocaleString messageTag;
    private String contentUrl;
    private String mobContentUrl;
    private String nestEntityNumber;
    private Long nestBillId;
    private String nestBillNo;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getRuleEngineSceneNumber() {
        return ruleEngineSceneNumber;
    }

    public void setRuleEngineSceneNumber(String ruleEngineSceneNumber) {
        this.ruleEngineSceneNumber = ruleEngineSceneNumber;
    }

    public String getBuNumber() {
        return buNumber;
    }

    public void setBuNumber(String buNumber) {
        this.buNumber = buNumber;
    }

    public Map<String, Object> getRuleEngineContext() {
        return ruleEngineContext;
    }

    public void setRuleEngineContext(Map<String, Object> ruleEngineContext) {
        this.ruleEngineContext = ruleEngineContext;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public List<Long> getReceiverUserIds() {
        return receiverUserIds;
    }

    public void setReceiverUserIds(List<Long> receiverUserIds) {
        this.receiverUserIds = receiverUserIds;
    }

    public List<Long> getReceiverEmployeeIds() {
        return receiverEmployeeIds;
    }

    public void setReceiverEmployeeIds(List<Long> receiverEmployeeIds) {
        this.receiverEmployeeIds = receiverEmployeeIds;
    }

    public List<String> getReceiverPhones() {
        return receiverPhones;
    }

    public void setReceiverPhones(List<String> receiverPhones) {
        this.receiverPhones = receiverPhones;
    }

    public List<String> getReceiverEmails() {
        return receiverEmails;
    }

    public void setReceiverEmails(List<String> receiverEmails) {
        this.receiverEmails = receiverEmails;
    }

    /** Never null: an empty map unless set. */
    public Map<String, Object> getTemplateParams() {
        return templateParams;
    }

    public void setTemplateParams(Map<String, Object> templateParams) {
        this.templateParams = templateParams == null ? new HashMap<>() : templateParams;
    }

    public Map<String, Object> getExtraParams() {
        return extraParams;
    }

    public void setExtraParams(Map<String, Object> extraParams) {
        this.extraParams = extraParams;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public LocaleString getMessageTag() {
        return messageTag;
    }

    public void setMessageTag(LocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getMobContentUrl() {
        return mobContentUrl;
    }

    public void setMobContentUrl(String mobContentUrl) {
        this.mobContentUrl = mobContentUrl;
    }

    public String getNestEntityNumber() {
        return nestEntityNumber;
    }

    public void setNestEntityNumber(String nestEntityNumber) {
        this.nestEntityNumber = nestEntityNumber;
    }

    public Long getNestBillId() {
        return nestBillId;
    }

    public void setNestBillId(Long nestBillId) {
        this.nestBillId = nestBillId;
    }

    public String getNestBillNo() {
        return nestBillNo;
    }

    public void setNestBillNo(String nestBillNo) {
        this.nestBillNo = nestBillNo;
    }
}
