/*
 * Exercises ChgRecordService's record readers, flow-out count and lookup by sign. Before each
 * test, seed() rebuilds the events, categories, relation rows and change records 701 to 713.
 * Category 503 has no event, and records 711 to 713 carry hrpi_empposorgrel flow entries for the
 * count tests.
 */
package kd.hr.hpfs.business.application.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import standin.Host;
import standin.Store;

class ChgRecordServiceTest {

    /**
     * The shared service instance; every test works on the rows seeded just before it.
     */
    private final ChgRecordService service = ChgRecordService.getInstance();

    /**
     * Runs before each test so changes from one test cannot reach another.
     */
    @BeforeEach
    void seed() {
        Store.reset();
        Host.seed(JSON.parseObject("""
            {"hpfs_chgevent": [{"id": 1010, "name": "Onboarding"}, {"id": 1020, "name": "Transfer"}],
             "hpfs_chgcategory": [{"id": 501, "chgevent": 1010}, {"id": 502, "chgevent": 1020}, {"id": 503}],
             "hpfs_chgaction": [{"id": 101, "name": "Onboard"}],
             "hrpi_cmpemp": [{"id": 30, "boid": 30, "sourcevid": 33, "iscurrentversion": true}],
             "hrpi_depemp": [{"id": 40, "boid": 40, "person": 1, "employee": 2, "cmpemp": 30, "iscurrentversion": true},
                             {"id": 50, "boid": 50, "person": 1, "employee": 2, "cmpemp": 60, "iscurrentversion": true}],
             "hrpi_empposorgrel": [
               {"id": 1001, "position": 77, "businessstatus": "2", "datastatus": "1", "createtime": "2024-02-01"},
               {"id": 1004, "position": 78, "businessstatus": "2", "datastatus": "1", "createtime": "2024-02-10"}],
             "hpfs_chgrecord": [
               {"id": 701, "billsource": "hom_onbrdinfo", "chgaction": 101,
                "chgcategory": 501, "effecttime": "2024-03-01", "datastatus": "1", "entryentity": [
                 {"chgentity": "hrpi_person", "chgmode": "2", "idafter": 1, "vidafter": 11, "dataafter": "{}"},
                 {"chgentity": "hrpi_employee", "chgmode": "2", "idafter": 2, "vidafter": 12},
                 {"chgentity": "hrpi_depemp", "chgmode": "1", "idbefore": 40, "idafter": 40, "vidafter": 402}]},
               {"id": 702, "chgaction": 101, "chgcategory": 502, "effecttime": "2024-04-01", "datastatus": "1",
                "entryentity": [
                 {"chgentity": "hrpi_depemp", "chgmode": "1", "idbefore": 40, "idafter": 40, "vidafter": 403, "flowtype": "2"},
                 {"chgentity": "hrpi_depemp", "chgmode": "1", "idbefore": 50, "idafter": 50, "vidafter": 503, "flowtype": "1"},
                 {"chgentity": "hrpi_cmpemp", "chgmode": "0", "idbefore": 30, "idafter": 30, "vidafter": 302},
                 {"chgentity": "hrpi_person", "chgmode": "1", "idbefore": 1, "idafter": 1, "vidbefore": 11, "vidafter": 13}]},
               {"id": 703, "chgcategory": 503, "datastatus": "1", "entryentity": [{"chgentity": "hrpi_depemp", "idbefore": 50}]},
               {"id": 704, "chgcategory": 501, "datastatus": "0", "entryentity": [{"chgentity": "hrpi_depemp", "idbefore": 40}]},
               {"id": 711, "datastatus": "1", "effecttime": "2024-02-15", "chgcategory": 501,
                "entryentity": [{"chgentity": "hrpi_empposorgrel", "idbefore": 1001, "flowtype": "2"}]},
               {"id": 712, "datastatus": "1", "effecttime": "2024-02-20", "chgcategory": 502,
                "entryentity": [{"chgentity": "hrpi_empposorgrel", "idbefore": 1004, "flowtype": "2"}]},
               {"id": 713, "datastatus": "1", "effecttime": "2024-02-20", "chgcategory": 501,
                "entryentity": [{"chgentity": "hrpi_empposorgrel", "idbefore": 1001, "flowtype": "1"}]}]}
            """));
    }

    /**
     * The long parameters box to Long, so the map compares equal to the service's Long boid and
     * vid values even when int literals are passed.
     */
    private static Map<String, Object> boidVid(long boid, long vid, String mode) {
        return Map.of("boid", boid, "vid", vid, "chgmode", mode);
    }

    @Test
    void a8ChgInfoOfOneAssignmentCompletesCmpempFromTheCurrentDepemp() {
        // Record 701 has one depemp entry, so "data" holds a single row keyed by entity.
        Map<String, Object> data = (Map<String, Object>) service.getChgInfoByRecordId(701L).get("data");
        assertEquals("hom_onbrdinfo", data.get("billSource"));
        Map<String, Map<String, Object>> row = ((List<Map<String, Map<String, Object>>>) data.get("data")).get(0);
        // The entry has no flowtype, and "0" is reported in its place.
        assertEquals(Map.of("boid", 40L, "vid", 402L, "chgmode", "1", "flowtype", "0"), row.get("hrpi_depemp"));
        // Record 701 has no cmpemp entry; cmpemp 30 comes from depemp 40's cmpemp field, its vid
        // 33 from that row's sourcevid, with chgmode "0".
        assertEquals(boidVid(30, 33, "0"), row.get("hrpi_cmpemp"));
        assertEquals(boidVid(1, 11, "2"), row.get("hrpi_person"));
        assertEquals(boidVid(2, 12, "2"), row.get("hrpi_employee"));
        List<Map<String, Object>> detail = (List<Map<String, Object>>) ((Map<String, Object>) service
                .getChgInfoDetailByRecordId(701L).get("data")).get("data");
        // Detail rows follow the record's entry order and pass dataafter text through unchanged.
        assertEquals(List.of("hrpi_person", "hrpi_employee", "hrpi_depemp"),
                detail.stream().map(entry -> entry.get("entity")).collect(Collectors.toList()));
        assertEquals("{}", detail.get(0).get("dataafter"));
        // An unknown record id yields the not-found errorMsg.
        assertEquals("变动记录不存在。", service.getChgInfoByRecordId(999L).get("errorMsg"));
        // Record 704 has datastatus "0", and its detail call yields an errorMsg with the
        // internal-error prefix.
        assertTrue(((String) service.getChgInfoDetailByRecordId(704L).get("errorMsg")).startsWith("事务变动内部错误。"));
    }

    @Test
    void chgInfoOfSeveralAssignmentsReportsTheVersionOfAnUnchangedEntry() {
        // Record 702 has two depemp entries, so two rows come back, in entry order.
        List<Map<String, Map<String, Object>>> rows = (List<Map<String, Map<String, Object>>>) ((Map<String, Object>) service
                .getChgInfoByRecordId(702L).get("data")).get("data");
        assertEquals(2, rows.size());
        // The cmpemp entry joins the row of depemp 40, whose cmpemp is 30, and reports its
        // vidafter 302 although chgmode is "0".
        assertEquals(boidVid(30, 302, "0"), rows.get(0).get("hrpi_cmpemp"));
        assertEquals(Map.of("boid", 50L, "vid", 503L, "chgmode", "1", "flowtype", "1"), rows.get(1).get("hrpi_depemp"));
        // Depemp 50 points at cmpemp 60, which has neither an entry nor a row, so its row has no
        // cmpemp key.
        assertFalse(rows.get(1).containsKey("hrpi_cmpemp"));
        // The person entry in this row reports vid 11, the entry's vidbefore, not its vidafter 13.
        assertEquals(boidVid(1, 11, "1"), rows.get(1).get("hrpi_person"));
    }

    /**
     * Counts over a calendar-year window for the given positions and event/category filters,
     * returning the "data" value.
     */
    private Object flowOutCount(List<Map<String, Object>> eventsAndCategories, List<Long> positions) {
        Map<String, Object> params = new HashMap<>();
        params.put("startTime", java.sql.Date.valueOf("2024-01-01"));
        params.put("endTime", java.sql.Date.valueOf("2024-12-31"));
        params.put("positionId", positions);
        params.put("chgEventAndCategory", eventsAndCategories);
        return service.getFlowOutPersonCount(params).get("data");
    }

    @Test
    void a9FlowOutCountPerEventAndCategory() {
        // Position 77 matches record 711 (category 501 under event 1010), and position 78 matches
        // record 712 under event 1020, which has no category list; together they give 2.
        assertEquals(2, flowOutCount(List.of(Map.of("chgevent", 1010L, "chgcategory", List.of(501L)), Map.of("chgevent", 1020L)),
                List.of(77L, 78L)));
        // Category 502 belongs to event 1020, not 1010, so nothing matches.
        assertEquals(0, flowOutCount(List.of(Map.of("chgevent", 1010L, "chgcategory", List.of(502L))), List.of(77L, 78L)));
        // No relation holds position 79.
        assertEquals(0, flowOutCount(List.of(Map.of("chgevent", 1010L)), List.of(79L)));
    }

    @Test
    void a10ChgRecordsBySignDropCategoriesWithoutEvent() {
        // Matches depemp ids against record entries, keeping only records whose datastatus is in
        // "status".
        Map<String, Object> result = service.getChgRecord(Map.of("sign", "depemp", "signList", List.of(40L, 50L, 99L), "status", List.of("1")));
        assertEquals("200", result.get("code"));
        Map<String, List<Map<String, Object>>> data = (Map<String, List<Map<String, Object>>>) result.get("data");
        // Each requested id becomes a string key, including 99, which matches nothing.
        assertEquals(Set.of("40", "50", "99"), data.keySet());
        // Records 701 and 702 reference depemp 40; 704 has datastatus "0", which the filter
        // excludes.
        assertEquals(List.of(701, 702), data.get("40").stream().map(r -> r.get("id")).collect(Collectors.toList()));
        // Record 703 also references 50, but its category 503 has no event, so it is dropped.
        assertEquals(List.of(702), data.get("50").stream().map(r -> r.get("id")).collect(Collectors.toList()));
        // The name comes from event 1020 through category 502.
        assertEquals("Transfer", data.get("50").get(0).get("chgeventName"));
        assertEquals(List.of(), data.get("99"));
        // An unrecognised sign returns code "400".
        assertEquals("400", service.getChgRecord(Map.of("sign", "nobody", "signList", List.of(40L))).get("code"));
        assertEquals("params signList is empty", service.getChgRecord(Map.of("sign", "depemp")).get("message"));
    }
}
