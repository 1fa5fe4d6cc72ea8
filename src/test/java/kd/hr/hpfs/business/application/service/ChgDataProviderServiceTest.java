/*
 * Exercises the re-onboard lookup in ChgDataProviderService against seeded rows. The seeded file
 * map 502 links source entities to target entities and source field tags to target fields. Each
 * test calls seed() first, because Store.reset() clears rows left over from an earlier test.
 * Results come back keyed by employee id and then by source entity, holding "hcfData" objects and
 * an "attMapping" of attachment keys.
 */
package kd.hr.hpfs.business.application.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

class ChgDataProviderServiceTest {

    /**
     * Id of the seeded hpfs_chgaction row whose filemapping is 502; the tests pass it as the
     * default action.
     */
    private static final long ACTION = 3000000402L;
    /**
     * Ids of the two seeded hrpi_employee rows, Ann and Bob, which also own the hrpi_perlgability
     * rows.
     */
    private static final long ANN = 5000000001L;
    private static final long BOB = 5000000002L;

    /**
     * Tag 'lgcertificate' points at field 1102, whose number is 'certificate', so a target column
     * feeds a source field with a different name. Change record 903 uses ACTION and carries an
     * hrpi_employee entry whose dataid is BOB, which is how the single-employee lookup finds an
     * action.
     */
    private static void seed() {
        Store.reset();
        Host.seed(JSON.parseObject("{"
                + "'hpfs_personfield':[{'id':1101,'number':'language'},{'id':1102,'number':'certificate'},{'id':1103,'number':'name'}],"
                + "'hpfs_filemapmanager':[{'id':502,'entryentity_c':["
                + "{'sourceentity_c':'hcf_canlgability','targetentity_c':'hrpi_perlgability','subentryentity_c':["
                + "{'sourcefieldtag_c':'language','targetfieldnew_c':1101,'loadpersoninfo_c':true,'ispkid_c':'0'},"
                + "{'sourcefieldtag_c':'lgcertificate','targetfieldnew_c':1102,'loadpersoninfo_c':true,'ispkid_c':'0'}]},"
                + "{'sourceentity_c':'hcf_candidate','targetentity_c':'hrpi_employee','subentryentity_c':["
                + "{'sourcefieldtag_c':'name','targetfieldnew_c':1103,'loadpersoninfo_c':false,'ispkid_c':'0'}]}]}],"
                + "'hpfs_chgaction':[{'id':3000000402,'filemapping':502}],"
                + "'hrpi_employee':[{'id':5000000001,'name':'Ann'},{'id':5000000002,'name':'Bob'}],"
                + "'hrpi_perlgability':[{'id':1201,'employee':5000000001,'language':'English','certificate':'C1'},"
                + "{'id':1202,'employee':5000000001,'language':'French','certificate':'B2'},"
                + "{'id':1203,'employee':5000000002,'language':'German','certificate':'A2'}],"
                + "'hpfs_chgevent':[{'id':1010}],'hpfs_chgcategory':[{'id':1301,'chgevent':1010}],"
                + "'hpfs_chgrecord':[{'id':903,'chgaction':3000000402,'chgcategory':1301,'effecttime':'2024-01-01',"
                + "'entryentity':[{'chgentity':'hrpi_employee','dataid':5000000002}]}]}"));
    }

    /**
     * Reads the "hcfData" list under one source entity; a NullPointerException follows if that
     * entity is absent from the map.
     */
    @SuppressWarnings("unchecked")
    private static List<DynamicObject> hcfData(Map<String, Map<String, Object>> hcf, String entity) {
        return (List<DynamicObject>) hcf.get(entity).get("hcfData");
    }

    @Test
    @SuppressWarnings("unchecked")
    void listsTargetDataPerEmployee() {
        seed();
        Map<String, Object> request = new HashMap<>();
        // Neither entry carries its own chgActionId, so both employees fall back to
        // defaultChgActionId.
        request.put("onboardData", List.of(Map.of("employeeId", ANN), Map.of("employeeId", BOB)));
        request.put("defaultChgActionId", ACTION);
        Map<String, Object> result = ChgDataProviderService.getInstance().listHCFInfoForReOnboard(request);

        assertEquals(true, result.get("success"));
        Map<Long, Map<String, Map<String, Object>>> data = (Map<Long, Map<String, Map<String, Object>>>) result.get("data");
        Map<String, Map<String, Object>> ann = data.get(ANN);
        // two source rows give two target objects; the target-only field name is filled too
        List<DynamicObject> lg = hcfData(ann, "hcf_canlgability");
        // Ann has rows 1201 and 1202 in hrpi_perlgability, giving two target objects in that
        // order.
        assertEquals(2, lg.size());
        assertEquals("English", lg.get(0).getString("language"));
        // lgcertificate takes the value of the target 'certificate' column through field 1102.
        assertEquals("C1", lg.get(0).getString("lgcertificate"));
        assertEquals("B2", lg.get(1).getString("lgcertificate"));
        Map<String, String> att = (Map<String, String>) ann.get("hcf_canlgability").get("attMapping");
        // The key is target entity, attachment panel tag and target row id; the value is source
        // entity, panel tag and the new object's id, here pairing row 1202 with the second object.
        assertEquals("hcf_canlgability|attachmentpanelap|" + lg.get(1).getLong("id"),
                att.get("hrpi_perlgability|attachmentpanelap_std|1202"));
        // the candidate row is not flagged to load person data: no field map, no target object
        assertTrue(hcfData(ann, "hcf_candidate").isEmpty());
        // Bob owns only row 1203, so his single object carries German.
        assertEquals("German", hcfData(data.get(BOB), "hcf_canlgability").get(0).getString("language"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void anEmployeeWhoseActionDoesNotLoadIsLeftOut() {
        seed();
        Map<String, Object> request = new HashMap<>();
        // Ann's own action id has no seeded hpfs_chgaction row, so only Bob, on the default
        // action, appears in data.
        request.put("onboardData", List.of(Map.of("employeeId", ANN, "chgActionId", 3000000999L), Map.of("employeeId", BOB)));
        request.put("defaultChgActionId", ACTION);
        Map<String, Object> result = ChgDataProviderService.getInstance().listHCFInfoForReOnboard(request);

        assertEquals(true, result.get("success"));
        assertEquals(Set.of(BOB), ((Map<Long, Object>) result.get("data")).keySet());
    }

    @Test
    void missingKeysFail() {
        seed();
        Map<String, Object> request = new HashMap<>();
        // defaultChgActionId is absent, so the call fails with code "400", names that key in msg
        // and returns no data.
        request.put("onboardData", List.of(Map.of("employeeId", ANN)));
        Map<String, Object> result = ChgDataProviderService.getInstance().listHCFInfoForReOnboard(request);
        assertEquals(false, result.get("success"));
        assertEquals("400", result.get("errorCode"));
        assertTrue(((String) result.get("msg")).contains("defaultChgActionId"));
        assertNull(result.get("data"));
    }

    @Test
    void singleEmployeeReadsTheEmployeesRows() {
        seed();
        // Found through record 903, whose entry points at BOB; Bob's single language row carries
        // A2.
        Map<String, Map<String, Object>> byRecord = ChgDataProviderService.getInstance().getHCFInfoForReOnboard(BOB);
        List<DynamicObject> lg = hcfData(byRecord, "hcf_canlgability");
        assertEquals(1, lg.size());
        assertEquals("A2", lg.get(0).getString("lgcertificate"));

        Map<String, Object> request = new HashMap<>();
        request.put("employeeId", ANN);
        request.put("chgActionId", ACTION);
        // With an explicit action the record lookup is skipped and both of Ann's rows load.
        Map<String, Map<String, Object>> byAction = ChgDataProviderService.getInstance().getHCFInfoForReOnboardByRequestMap(request);
        assertEquals(2, hcfData(byAction, "hcf_canlgability").size());
        // No change record entry points at Ann, so the record-based lookup returns an empty map.
        assertTrue(ChgDataProviderService.getInstance().getHCFInfoForReOnboard(ANN).isEmpty());
    }
}
