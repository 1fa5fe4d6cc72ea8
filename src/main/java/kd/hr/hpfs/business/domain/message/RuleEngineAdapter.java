/*
 * Asks the rule engine which message template number applies to a scene. matchTemplateNumber
 * builds the request through callRuleEngine and converts the raw reply into a SceneResult.
 * getRespResultList flattens every policy's rule match results and default results into one list,
 * and getRespResult keeps only the first map; that map's "result" entry is returned as the
 * template number. Every failure is logged and turned into null.
 */
package kd.hr.hpfs.business.domain.message;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.ruleengine.PolicyResult;
import kd.hr.hbp.common.model.ruleengine.RuleEngineResponseUtils;
import kd.hr.hbp.common.model.ruleengine.SceneResult;

/**
 * 规则引擎适配器
 * 用于规则引擎匹配消息模板
 */
public class RuleEngineAdapter {

    private static final Log LOG = LogFactory.getLog(RuleEngineAdapter.class);

    /**
     * 匹配消息模板
     *
     * @param appId      应用ID
     * @param sceneNumber 场景编号
     * @param buNumber   业务单元编号
     * @param context    上下文参数
     * @return 模板编号
     */
    public String matchTemplateNumber(String appId, String sceneNumber, String buNumber, Map<String, Object> context) {
        try {
            Map<String, Object> ruleEngineResult = callRuleEngine(appId, sceneNumber, buNumber, context);
            Map<String, Object> resultResp = getRespResult(RuleEngineResponseUtils.transferToSceneResult(ruleEngineResult));

            // Only the first map is read, so the first rule of the earliest policy wins over later
            // rules and over defaults. A map without a "result" entry throws on toString and is
            // caught below, giving null.
            if (resultResp != null && resultResp.size() > 0) {
                return resultResp.get("result").toString();
            }

            LOG.error("规则引擎获取短信消息模板失败 messageNumber:{}", sceneNumber);
            return null;
        } catch (Exception e) {
            LOG.error("规则引擎匹配异常, sceneNumber:{}", sceneNumber, e);
            return null;
        }
    }

    /**
     * 调用规则引擎
     *
     * @param appId      应用ID
     * @param sceneNumber 场景编号
     * @param buNumber   业务单元编号
     * @param context    上下文参数
     * @return 规则引擎返回结果
     */
    private Map<String, Object> callRuleEngine(String appId, String sceneNumber, String buNumber,
                                               Map<String, Object> context) {
        // bizApp, sceneNumber and buNumber are always sent, even when null.
        Map<String, Object> requestMap = Maps.newHashMapWithExpectedSize(5);
        requestMap.put("bizApp", appId);
        requestMap.put("sceneNumber", sceneNumber);
        requestMap.put("buNumber", buNumber);
        // inputParams is sent only when context has entries.
        if (!CollectionUtils.isEmpty(context)) {
            requestMap.put("inputParams", context);
        }

        LOG.info("规则引擎匹配模板, sceneNumber:{}, buNumber:{}", sceneNumber, buNumber);
        // The remote brm IBRMRuleService.callRuleEngine reply is cast to a map without a check; a
        // reply of another type throws and ends as null in matchTemplateNumber.
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("brm", "IBRMRuleService",
                "callRuleEngine", new Object[]{requestMap});
    }

    /**
     * 获取响应结果
     *
     * @param sceneResult 场景结果
     * @return 响应结果
     */
    private Map<String, Object> getRespResult(SceneResult sceneResult) {
        List<Map<String, Object>> list = getRespResultList(sceneResult);
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        return list.get(0);
    }

    /**
     * 获取响应结果列表
     *
     * @param sceneResult 场景结果
     * @return 结果列表
     */
    private List<Map<String, Object>> getRespResultList(SceneResult sceneResult) {
        List<Map<String, Object>> list = new ArrayList<>();
        // Any response description other than "success" is logged and gives an empty list, which
        // getRespResult turns into null.
        if (!"success".equals(sceneResult.getResponseDesc())) {
            LOG.error(MessageFormat.format("调用规则引擎失败,{0}", sceneResult.getErrorMsg()));
            return list;
        }

        List<PolicyResult> policyResults = sceneResult.getPolicyResults();
        if (CollectionUtils.isEmpty(policyResults)) {
            LOG.error("调用规则引擎失败,返回结果为空");
            return list;
        }

        // List order follows policy order, with each policy's rule match results before its
        // defaults: policies P1 (rules r1, r2, default d1) and P2 (default d2) give [r1, r2, d1,
        // d2].
        policyResults.stream().forEach(policyResult -> {
            if (!CollectionUtils.isEmpty(policyResult.getRuleResults())) {
                policyResult.getRuleResults().stream().forEach(ruleResult ->
                        list.add(ruleResult.getMatchResults())
                );
            }
            if (!CollectionUtils.isEmpty(policyResult.getDefaultResults())) {
                list.add(policyResult.getDefaultResults());
            }
        });

        return list;
    }
}
