/*
 * Answers a change-action request with the field-level configuration of the rule that guides that
 * action. getActionPersonalChange parses the action id from the parameter map and delegates to
 * get. It wraps the result, or a localized error message containing the trace id, in the standard
 * return envelope. get looks up the guide base bound to the action, loads its rule, and groups the
 * rule's custom entries by tactic. It returns the configs keyed first by changed-object number and
 * then by field. The single instance holds no state between calls.
 */
package kd.hr.hpfs.business.domain.perchg.executor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hpfs.business.domain.perchg.ChgGuideBaseRepository;
import kd.hr.hpfs.business.domain.perchg.ChgRuleRepository;
import kd.hr.hpfs.business.domain.utils.ChgApiDataReturnUtils;
import kd.hr.hpfs.common.enums.ChgCarrierEnum;

/**
 * 执行器服务接口
 *<p/>
 */
public class ChgActionExecuteService {
    private static final Log LOG = LogFactory.getLog(ChgActionExecuteService.class);
    /**
     * Created eagerly at class load, and getInstance always returns this same object.
     */
    private static final ChgActionExecuteService CHG_ACTION_EXECUTE_SERVICE = new ChgActionExecuteService();

    public static ChgActionExecuteService getInstance() {
        return CHG_ACTION_EXECUTE_SERVICE;
    }

    /**
     * 事务变动获取对应action的配置
     *
     * @param params 参数
     * @return 产生的结果
     */
    public Map<String, Object> getActionPersonalChange(Map<String, Object> params) {
        // An empty payload that is only returned when the request fails.
        Map<String, Map<String, Map<String, Object>>> data = new HashMap<>();
        try {
            // The value is concatenated to text before parsing, so a missing key becomes "null"
            // and throws NumberFormatException, which the catch turns into an error reply.
            Long actionId = Long.parseLong(params.get("chgActionId") + "");
            return ChgApiDataReturnUtils.formatDataReturned(true, "", get(actionId));
        } catch (Exception e) {
            String traceId = RequestContext.get().getTraceId();
            String errorInfo = String.format(Locale.ROOT, "CHG_HPFS_ERROR.ChgActionExecuteService.execute.error param:%s", SerializationUtils.toJsonString(params));
            LOG.error(errorInfo, e);
            // The log text, followed by the trace id, is substituted into the localized message so
            // users can quote it when reporting.
            String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("事务变动错误，请检查输入内容。", "ChgCrossValidateService_3", "hr-hpfs-business", new Object[0])
                    , errorInfo + traceId);
            return ChgApiDataReturnUtils.formatDataReturned(false, errorMsg, data);
        }
    }

    /**
     * 根据变动actionId获取指导规则的配置
     *
     * @param chgActionId 指导规则action的id
     */
    private Map<String, Map<String, Map<String, Object>>> get(Long chgActionId) {
        // Zero is treated like absent, and both give an empty success payload rather than an
        // error.
        if (chgActionId == null || chgActionId == 0) {
            return Collections.emptyMap();
        }
        DynamicObject chgGuideBase = ChgGuideBaseRepository.getInstance().queryGuideBaseByAction(chgActionId, ChgCarrierEnum.CARRIER_ACTION.getCode());
        // An action with no guide base bound to it also yields an empty map, not an error.
        if (Objects.isNull(chgGuideBase)) {
            return Collections.emptyMap();
        }
        long ruleId = chgGuideBase.getLong("chgrule.id");
        DynamicObject chgRule = ChgRuleRepository.queryOne(ruleId);
        DynamicObjectCollection ruleConfigs = chgRule.getDynamicObjectCollection("customentryentity");
        // Entries whose tactic has no changed object are dropped before grouping.
        Map<DynamicObject, List<DynamicObject>> ruleConfigMap = ruleConfigs.stream()
                .filter(row -> row.getDynamicObject("chgtactic").getDynamicObject("chgobject") != null)
                .collect(Collectors.groupingBy(row -> row.getDynamicObject("chgtactic")));
        Map<String, Map<String, Map<String, Object>>> res = new HashMap<>();
        for (Map.Entry<DynamicObject, List<DynamicObject>> entry : ruleConfigMap.entrySet()) {
            DynamicObject tactic = entry.getKey();
            List<DynamicObject> configs = entry.getValue();
            // Every config in this group lands under the tactic's changed-object number, for
            // example "hrpi_employee".
            String changeObject = tactic.getString("chgobject.number");
            configs.forEach(config -> {
                String field = config.getString("chgfile");
                // A JSON round trip turns the row into a plain map so that it can be trimmed and
                // returned.
                Map<String, Object> configMap = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(config), Map.class);
                // Internal keys are removed, leaving only the configuration values callers need.
                configMap.remove("chgtactic");
                configMap.remove("id");
                configMap.remove("seq");
                // putIfAbsent keeps the first config seen for a field. If two tactics share an
                // object number, which one wins depends on HashMap iteration order, which is not
                // fixed.
                res.computeIfAbsent(changeObject, k -> new HashMap<>()).putIfAbsent(field, configMap);
            });
        }
        return res;
    }
}
