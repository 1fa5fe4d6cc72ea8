/*
 * Checks getChgRuleByActionIds, which groups each action's rule entries into stages by the
 * tactic's applicable stage. Each field's value range is resolved into base-data rows, from a
 * fixed id or from a serialised filter.
 */
package kd.hr.hpfs.business.application.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Host;
import standin.Store;

class ChgRuleServiceTest {

    /**
     * Sorted so the assertions do not depend on row order.
     */
    private static List<String> numbers(DynamicObjectCollection rows) {
        return rows.stream().map(row -> row.getString("number")).sorted().collect(Collectors.toList());
    }

    @Test
    void a11ValueRangesFromFixedValueOrSerialisedFilter() {
        Store.reset();
        Host.seed(JSON.parseObject("""
            {"hbss_laborreltype": [{"id": 11, "number": "T11"}],
             "hbss_laborrelstatus": [{"id": 21, "number": "S21"}, {"id": 22, "number": "S22"}, {"id": 23, "number": "S23"}],
             "hpfs_chgaction": [{"id": 101}, {"id": 102}],
             "hpfs_chgtactic": [{"id": 901, "applicablestage": "0"}, {"id": 902, "applicablestage": "1"}],
             "hpfs_chgrule": [{"id": 801, "chgaction": 101, "customentryentity": [
               {"chgtactic": 901, "chgfile": "laborreltype", "valuefixed": "11", "limittype": "0"},
               {"chgtactic": 902, "chgfile": "laborrelstatus", "valrange_tag": "{\\"p\\":\\"id\\",\\"cp\\":\\"in\\",\\"v\\":[21,22]}", "limittype": "0"},
               {"chgtactic": 902, "chgfile": "postype", "limittype": "0"},
               {"chgtactic": 902, "chgfile": "posstatus", "valuefixed": "41", "limittype": "1"},
               {"chgtactic": 902, "chgfile": "name", "limittype": "0"}]}]}
            """));
        // Action 101 has rule 801; action 102 has none.
        Map<String, Object> result = ChgRuleService.getInstance().getChgRuleByActionIds(List.of(101L, 102L));
        assertEquals(Boolean.TRUE, result.get("success"));
        // A missing rule is reported per action in errorMsg, while success stays true.
        assertEquals(Map.of(102L, "该变动操作未关联变动规则。"), result.get("errorMsg"));
        List<Map<String, DynamicObjectCollection>> stages =
                ((Map<Long, List<Map<String, DynamicObjectCollection>>>) result.get("data")).get(101L);
        // Stage "0" keys carry the prefix "before"; the fixed value 11 resolves to row T11.
        assertEquals(List.of("T11"), numbers(stages.get(0).get("beforelaborreltype")));
        assertEquals(1, stages.get(0).size());
        // The filter id in [21, 22] keeps S21 and S22 and leaves S23 out.
        assertEquals(List.of("S21", "S22"), numbers(stages.get(1).get("laborrelstatus")));
        // With neither a fixed value nor a filter, the range is an empty collection.
        assertEquals(List.of(), numbers(stages.get(1).get("postype")));
        // Only laborrelstatus and postype are keys; posstatus (limittype "1") and name are not.
        assertEquals(2, stages.get(1).size());
        // An empty id list makes success false.
        assertEquals(Boolean.FALSE, ChgRuleService.getInstance().getChgRuleByActionIds(new ArrayList<>()).get("success"));
    }
}
