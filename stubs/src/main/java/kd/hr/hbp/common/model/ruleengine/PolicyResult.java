// Stand-in of the platform class kd.hr.hbp.common.model.ruleengine.PolicyResult: one policy's matched rules and its default results.
package kd.hr.hbp.common.model.ruleengine;

import java.util.List;
import java.util.Map;

public class PolicyResult {
    private List<RuleResult> ruleResults;
    private Map<String, Object> defaultResults;

    public List<RuleResult> getRuleResults() {
        return ruleResults;
    }

    public void setRuleResults(List<RuleResult> ruleResults) {
        this.ruleResults = ruleResults;
    }

    public Map<String, Object> getDefaultResults() {
        return defaultResults;
    }

    public void setDefaultResults(Map<String, Object> defaultResults) {
        this.defaultResults = defaultResults;
    }
}
