/*
 * Tests the change-action service's lookups over a seeded set. Action 101 is enabled onboarding in
 * category 501 (event 1010) with file mapping 601, labour types 11–13 and status 21. Action 102 is
 * an enabled transfer with two bill sources, and 103 is a disabled copy of 101. Change records,
 * labour base data and hbss actions are seeded too. Each call returns a map read by its "data",
 * "success" or "errorMsg" key. The seed is reset before every test, so no test sees another's
 * data.
 */
package kd.hr.hpfs.business.application.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hpfs.business.domain.utils.PersonGenericUtil;
import standin.Host;
import standin.Store;

class ChgActionServiceTest {

    /**
     * One instance from getInstance serves every test; the data it reads comes from the per-test
     * seed.
     */
    private final ChgActionService service = ChgActionService.getInstance();

    @BeforeEach
    void seed() {
        Store.reset();
        Host.seed(JSON.parseObject("""
            {"hpfs_chgevent": [{"id": 1010}, {"id": 1020}],
             "hpfs_chgcategory": [{"id": 501, "chgevent": 1010}, {"id": 502, "chgevent": 1020}],
             "hpfs_filemapmanager": [{"id": 601, "personnelbusinessbill": "hom_onbrdbilltpl"}],
             "hbss_laborreltype": [{"id": 11, "status": "C", "enable": "1"}, {"id": 12, "status": "A"}, {"id": 13, "status": "C"}],
             "hbss_laborrelstatus": [{"id": 21, "status": "C", "enable": "1"}],
             "hpfs_chgaction": [
               {"id": 101, "number": "A101", "name": "Onboard", "enable": "1", "chgcategory": 501, "filemapping": 601,
                "mulbillsource": ["hom_onbrdinfo"], "mulemplaborreltype": [11, 12, 13], "mulemplaborrelstatus": [21]},
               {"id": 102, "number": "A102", "name": "Transfer", "enable": "1", "chgcategory": 502,
                "mulbillsource": ["hdm_transferapply", "hom_onbrdinfo"]},
               {"id": 103, "number": "A103", "name": "Old onboard", "enable": "0", "chgcategory": 501, "filemapping": 601,
                "mulbillsource": ["hom_onbrdinfo"], "mulemplaborreltype": [11], "mulemplaborrelstatus": [21]}],
             "hpfs_chgrecord": [{"id": 201, "bill": 9001, "chgaction": 101, "datastatus": "1"},
                                {"id": 202, "bill": 9002, "chgaction": 101, "datastatus": "0"}],
             "hbss_actiontype": [{"id": 7}],
             "hbss_action": [{"id": 301, "name": "Hire", "number": "HIRE", "actiontype": 7}, {"id": 302, "number": "MOVE", "actiontype": 7}]}
            """));
    }

    /**
     * Request shape of getChgActionByNumberOrName: sign names the column to match, values holds
     * the wanted numbers or names.
     */
    private static Map<String, Object> request(String sign, Object values) {
        Map<String, Object> request = new HashMap<>();
        request.put("sign", sign);
        request.put("values", values);
        return request;
    }

    /**
     * Sorting the ids makes the assertions independent of the order in which rows come back.
     */
    private static List<Long> ids(Object rows) {
        return ((List<?>) rows).stream().map(row -> ((DynamicObject) row).getLong("id")).sorted().collect(Collectors.toList());
    }

    @Test
    void a1ActionsOfABillCarryEveryAliasedProperty() {
        // Only action 102 lists hdm_transferapply as a bill source. Its row still carries all six
        // properties as keys, including filemapping, which 102 has no value for.
        List<Map<String, Object>> data = (List<Map<String, Object>>) service.getActionResByBillSourceExt("hdm_transferapply").get("data");
        assertEquals(1, data.size());
        assertEquals(Set.of("id", "number", "name", "enable", "chgcategory", "filemapping"), data.get(0).keySet());
        assertEquals("A102", data.get(0).get("number"));
        // An empty bill source gives an empty list, not null.
        assertEquals(List.of(), service.getActionResByBillSourceInfo("", "id").get("data"));
        // a null ignore set ignores no property
        assertEquals("id,number,chgcategory,filemapping,enable,name", PersonGenericUtil.getAllProps("hpfs_chgaction", null));
    }

    @Test
    void a2ActionIdByNameAmongTheEnabledActionsOfTheBill() {
        // Transfer is found among the enabled actions whose sources include hom_onbrdinfo; the id
        // comes back as a Number.
        assertEquals(102L, ((Number) service.getActionByName("hom_onbrdinfo", "Transfer").get("data")).longValue());
        // Onboard's action 101 does not list hdm_transferapply, so data is null.
        assertNull(service.getActionByName("hdm_transferapply", "Onboard").get("data"));
    }

    @Test
    void a3BillSucceedsOnlyWithAChangedRecord() {
        // actionId may be the string "101" or a number. Bill 9001's record 201 has datastatus "1",
        // giving true, while 9002's record 202 has "0", giving false.
        assertEquals(Boolean.TRUE, service.isSuccessBill(Map.of("billId", 9001, "actionId", "101")).get("data"));
        assertEquals(Boolean.FALSE, service.isSuccessBill(Map.of("billId", 9002, "actionId", 101)).get("data"));
        // A billId that cannot be read as a number gives errorMsg "query fail" instead of
        // throwing.
        assertEquals("query fail", service.isSuccessBill(Map.of("billId", "x9", "actionId", 101)).get("errorMsg"));
    }

    @Test
    void a4ActionsByNumberAndTheFourValidationMessages() {
        Map<String, DynamicObject> data = (Map<String, DynamicObject>) service
                .getChgActionByNumberOrName(request("number", new HashSet<>(List.of("A101", "A103", "A999")))).get("data");
        // A103 is disabled and A999 does not exist, so only A101 is keyed.
        assertEquals(Set.of("A101"), data.keySet());
        assertEquals(101L, data.get("A101").getLong("id"));
        // Checks run in order: a missing sign, then a sign other than number or name, then values
        // that are not a HashSet (a non-empty List is refused), then an empty set.
        assertEquals("request parameter sign cannot be empty",
                service.getChgActionByNumberOrName(request(null, new HashSet<>(List.of("A101")))).get("errorMsg"));
        assertEquals("request param sign only be 'number' or 'name'",
                service.getChgActionByNumberOrName(request("id", new HashSet<>(List.of("A101")))).get("errorMsg"));
        assertEquals("request param values only be HashSet class type",
                service.getChgActionByNumberOrName(request("name", List.of("Onboard"))).get("errorMsg"));
        assertEquals("request param values is empty",
                service.getChgActionByNumberOrName(request("name", new HashSet<>())).get("errorMsg"));
    }

    @Test
    void a5LabourRelationScopeDropsUnauditedAndDisabledBaseData() {
        Map<Long, Map<String, Object>> data = (Map<Long, Map<String, Object>>) service
                .getNewChgRuleByActionIds(List.of(101L, 103L)).get("data");
        // Action 103 is disabled and is dropped from the map.
        assertEquals(Set.of(101L), data.keySet());
        // Type 12 has status "A" and type 13 lacks enable "1", so only type 11 remains; status 21
        // passes both checks.
        assertEquals(List.of(11L), ids(data.get(101L).get("laborreltype")));
        assertEquals(List.of(21L), ids(data.get(101L).get("laborrelstatus")));
        // An empty id list fails, whereas ids that match only disabled actions succeed with null
        // data.
        assertEquals(Boolean.FALSE, service.getNewChgRuleByActionIds(new ArrayList<>()).get("success"));
        Map<String, Object> disabledOnly = service.getNewChgRuleByActionIds(List.of(103L));
        assertEquals(Boolean.TRUE, disabledOnly.get("success"));
        assertNull(disabledOnly.get("data"));
    }

    @Test
    void a6HbssActionIdByNameAndNumber() {
        // A name and number that both match 301 give 301. No match on either gives 0. The name
        // matching 301 while the number matches 302 gives -1.
        assertEquals(301L, service.getHBSSActionId("Hire", 7L, "HIRE"));
        assertEquals(0L, service.getHBSSActionId("Nobody", 7L, "NONE"));
        assertEquals(-1L, service.getHBSSActionId("Hire", 7L, "MOVE"));
    }

    @Test
    void a7OnboardingActionsOfALabourTypeAndStatus() {
        // Both 101 and 103 include type 11 and status 21, and the disabled 103 is still returned,
        // unlike the enabled-only lookups above.
        assertEquals(List.of(101L, 103L), ids(service.queryOnbrdChangeOperateByLabTypeAndLabStatus(11L, 21L).get("data")));
    }
}
