// Stand-in internals: the brm service IBRMRuleService; a rule engine over the stored scene rules.
package standin.svc.brm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class IBRMRuleService {

    /**
     * Evaluates the rules stored for the app and scene (entity brm_scenerule, in seq order). A rule
     * with a business unit applies only to that unit; its condition (JSON: input name -> value)
     * matches when every named input equals the value as text. Every matching rule gives a rule
     * result {result}; a default row (isdefault) gives the default results. A scene with no rules
     * answers responseDesc "fail".
     */
    public Map<String, Object> callRuleEngine(Map<String, Object> request) {
        DynamicObject[] rules = new HRBaseServiceHelper("brm_scenerule").query(
                "bunumber,condition,result,isdefault",
                new QFilter[]{new QFilter("bizapp", "=", request.get("bizApp")),
                        new QFilter("scene", "=", request.get("sceneNumber"))}, "seq asc");
        Map<String, Object> response = new LinkedHashMap<>();
        if (rules.length == 0) {
            response.put("responseDesc", "fail");
            response.put("errorMsg", "no rules for scene " + request.get("sceneNumber"));
            return response;
        }
        Map<?, ?> input = request.get("inputParams") instanceof Map ? (Map<?, ?>) request.get("inputParams") : Map.of();
        List<Map<String, Object>> ruleResults = new ArrayList<>();
        Map<String, Object> policy = new LinkedHashMap<>();
        for (DynamicObject rule : rules) {
            String bu = rule.getString("bunumber");
            if (bu != null && !bu.isEmpty() && !bu.equals(request.get("buNumber"))) {
                continue;
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("result", rule.getString("result"));
            if (rule.getBoolean("isdefault")) {
                policy.put("defaultResults", result);
            } else if (matches(rule.getString("condition"), input)) {
                ruleResults.add(Map.of("matchResults", result));
            }
        }
        policy.put("ruleResults", ruleResults);
        response.put("responseDesc", "success");
        response.put("policyResults", List.of(policy));
        return response;
    }

    private static boolean matches(String condition, Map<?, ?> input) {
        if (condition == null || condition.trim().isEmpty()) {
            return true;
        }
        JSONObject expected = JSON.parseObject(condition);
        for (Map.Entry<String, Object> entry : expected.entrySet()) {
            Object actual = input.get(entry.getKey());
            if (actual == null || !Objects.equals(String.valueOf(actual), String.valueOf(entry.getValue()))) {
                return false;
            }
        }
        return true;
    }
}
