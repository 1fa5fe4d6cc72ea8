// Stand-in of the platform class kd.hr.hbp.common.model.ruleengine.RuleEngineResponseUtils: reads the rule engine's raw reply as a SceneResult.
package kd.hr.hbp.common.model.ruleengine;

import java.util.Map;

import com.alibaba.fastjson.JSON;

public class RuleEngineResponseUtils {

    /** The reply map (responseDesc, errorMsg, policyResults[ruleResults[matchResults], defaultResults]) as a SceneResult. */
    public static SceneResult transferToSceneResult(Map<String, Object> response) {
        return JSON.parseObject(JSON.toJSONString(response), SceneResult.class);
    }
}
