/*
 * Trims a message's receiver list to the user ids named in a configured whitelist. filterReceivers
 * passes the list returned by MessageInfo.getUserIds to filterIds. filterIds reads the
 * on/off switch and the comma-separated ids through smsWhiteList, then removes every id that is
 * not listed. When the switch is off or the list is empty, nothing is removed.
 */
package kd.hr.hpfs.business.domain.message;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.application.service.config.IDevParamConfigService;

/**
 * 消息白名单过滤器
 * 根据系统配置过滤消息接收人
 */
public class MessageWhiteListFilter {

    private static final Log LOG = LogFactory.getLog(MessageWhiteListFilter.class);

    /**
     * 过滤消息接收人
     *
     * @param messageInfo 消息信息
     * @param appId       应用ID
     */
    public void filterReceivers(MessageInfo messageInfo, String appId) {
        // Filtering removes entries from the list getUserIds returns, and no list is set back on
        // messageInfo.
        List<Long> userIds = messageInfo.getUserIds();
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        filterIds(userIds);
        // The logged count is taken after filtering.
        LOG.debug("白名单过滤, appId:{}, 接收人数量:{}", appId, userIds.size());
    }

    /**
     * 根据白名单配置过滤ID列表
     *
     * @param idList ID列表
     */
    private void filterIds(List<Long> idList) {
        Tuple<String, String> sysWhiteListConfig = smsWhiteList();
        if (HRCollUtil.isEmpty(idList)
                || !HRStringUtils.equals(sysWhiteListConfig.item1, "1")
                || HRStringUtils.isEmpty(sysWhiteListConfig.item2)) {
            return;
        }

        // Ids are compared as exact strings, so with "1, 2" the entry " 2" does not match id 2,
        // and that receiver is removed.
        List<String> whiteListIds = Arrays.asList(sysWhiteListConfig.item2.split(","));
        idList.removeIf(id -> !whiteListIds.contains(id.toString()));
    }

    /**
     * 获取短信白名单配置
     *
     * @return Tuple<是否启用, 白名单字符串>
     */
    private Tuple<String, String> smsWhiteList() {
        String configValue = IDevParamConfigService.getInstance()
                .queryBusinessValueByBusinessKey("sms_whitelist_enable");
        LOG.info("###SendMessageUtil.smsWhiteList getValueByKey, [sms_whitelist_enable] is:{}", configValue);

        // Only a value that Boolean.parseBoolean reads as true, in any letter case, enables the
        // whitelist; anything else, null included, yields ("0", ""), which disables filtering.
        boolean whitelistEnable = Boolean.parseBoolean(configValue);
        if (whitelistEnable) {
            String smsWhiteListStr = IDevParamConfigService.getInstance()
                    .queryBusinessValueByBusinessKey("sms_whitelist_str");
            return Tuple.create("1", smsWhiteListStr);
        }
        return Tuple.create("0", "");
    }
}
