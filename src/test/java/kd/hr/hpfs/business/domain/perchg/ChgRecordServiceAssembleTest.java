/*
 * Builds change records from hdm_transferapply bills with ChgRecordService and saves them. The
 * seed holds employee data, a change action tied to file mapping 77, and existing draft and
 * approved records. At submit, a bill linked to a draft reuses and clears that draft, and a bill
 * linked to an approved record is left out. An unlinked bill gets a new record whose id is written
 * back to its affrecord, and submitBills then replaces the old person flows. At effect, linked
 * records are rebuilt from current data and missing ones are created.
 */
package kd.hr.hpfs.business.domain.perchg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import standin.Host;
import standin.Store;

/** Change records built from bills at submit and at effect, and the candidate source rows of a mapping. */
class ChgRecordServiceAssembleTest {

    /**
     * Record 9001 is a draft with a person flow and stale entry rows, and 9002 is approved. Bills
     * use bb_ fields for the before state and ba_ fields for the after state. Bills 1001 and 1004
     * are unlinked, 1002 points at draft 9001, and 1003 points at approved 9002.
     */
    private static final String DATA = """
        {"hpfs_chgcategory": [{"id": 21, "name": "Transfer"}],
         "hpfs_chgaction": [{"id": 11, "name": "Transfer out", "chgcategory": 21, "filemapping": 77}],
         "hpfs_filemapmanager": [{"id": 77, "number": "FM1", "entryentity": [
           {"sourceentry": "n_extinfo_fields", "targetentity": "hrpi_percontact"},
           {"sourceentry": "entry_edu", "targetentity": "hrpi_pereduexp"},
           {"sourceentry": "entry_a_emppos", "targetentity": "hrpi_empposorgrel"}],
           "entryentity_c": [{"targetentity_c": "hrpi_pereduexp", "sourceentity_c": "hcf_caneduexp", "subentryentity_c": [
             {"sourcefieldtag_c": "school", "writepersoninfo_c": true}, {"sourcefieldtag_c": "id", "writepersoninfo_c": false}]},
             {"targetentity_c": "hrpi_employee", "sourceentity_c": "hcf_candidate", "subentryentity_c": [
             {"sourcefieldtag_c": "name", "writepersoninfo_c": true}]}]}],
         "hrpi_person": [{"id": 300, "name": "Lin", "number": "P300"}],
         "hrpi_employee": [{"id": 100, "name": "Lin", "empnumber": "E100", "person": 300}],
         "hrpi_empentrel": [{"id": 700, "employee": 100, "iscurrentdata": true, "startdate": "2020-01-01"}],
         "hrpi_percontact": [{"id": 610, "employee": 100}],
         "hrpi_assignment": [{"id": 200, "number": "A200", "employee": 100, "isprimary": true, "isdeleted": false}],
         "hrpi_empposorgrel": [{"id": 400, "assignment": 200, "employee": 100, "iscurrentdata": true, "isdeleted": false}],
         "haos_chargeperson": [{"id": 650, "empposorgrel": 400, "datastatus": "1"}],
         "hpfs_chgrecord": [
           {"id": 9001, "datastatus": "0", "employee": 100, "chgcategory": 21, "effecttime": "2026-02-15",
            "entryentity": [{"chgentity": "hrpi_employee", "chgmode": "1", "idbefore": 100},
                            {"chgentity": "haos_chargeperson", "chgmode": "3", "idbefore": 1}],
            "paramentry": [{"paramassignment": 1}]},
           {"id": 9002, "datastatus": "1", "employee": 100, "effecttime": "2026-02-01"},
           {"id": 9003, "datastatus": "1", "employee": 100, "effecttime": "2026-04-01", "chgcategory": 21}],
         "hpfs_personflow": [{"id": 8001, "chgrecord": 9001, "depemp": 500, "flowtype": "2"}],
         "hcf_candidate": [{"id": 31, "name": "Ann"}, {"id": 32, "name": "Bo"}],
         "hcf_caneduexp": [{"id": 41, "candidate": 31, "school": "North"}, {"id": 42, "candidate": 31, "school": "South"},
                           {"id": 43, "candidate": 32, "school": "East"}],
         "hdm_transferapply": [
           {"id": 1001, "billno": "T1", "affrecord": 0, "affaction": 11, "b_effectivedate": "2026-03-01",
            "bb_em_tid": 100, "ba_em_tid": 100, "ba_em_name": "Lin", "ba_em_empnumber": "E100",
            "bb_a_tid": 200, "ba_a_tid": 200, "ba_a_chgtype": "1", "bb_po_tid": 400, "ba_po_tid": 400, "ba_po_chgtype": "1",
            "bb_de_tid": 500, "ba_de_tid": 501},
           {"id": 1002, "billno": "T2", "affrecord": 9001, "affaction": 11, "b_effectivedate": "2026-05-01",
            "bb_em_tid": 100, "bb_a_tid": 200, "ba_a_tid": 200, "bb_po_tid": 400, "bb_po_chgtype": "4", "ba_e_chgtype": "2"},
           {"id": 1003, "billno": "T3", "affrecord": 9002, "affaction": 11, "bb_em_tid": 100},
           {"id": 1004, "billno": "T4", "affrecord": 0, "affaction": 11, "bb_em_tid": 100, "bb_a_tid": 200, "ba_a_chgtype": "2"}]}
        """;

    @BeforeEach
    void seed() {
        Store.reset();
        Host.seed(JSON.parseObject(DATA));
        // The current user is set to 7 for every test and reset to 1 afterwards, so tests outside
        // this class see user 1.
        RequestContext.get().setCurrUserId(7L);
    }

    @AfterEach
    void restoreUser() {
        RequestContext.get().setCurrUserId(1L);
    }

    private static DynamicObject[] bills(Object... ids) {
        return new HRBaseServiceHelper("hdm_transferapply").loadDynamicObjectArray(ids);
    }

    /**
     * Flattens each entry row to entity:mode:before>after:flowtype so rows compare as strings. A
     * missing idafter shows as 0 and a missing flowtype as an empty tail.
     */
    private static List<String> entries(DynamicObject record) {
        return record.getDynamicObjectCollection("entryentity").stream()
            .map(e -> e.getString("chgentity.number") + ":" + e.getString("chgmode") + ":" + e.getLong("idbefore") + ">"
                + e.getLong("idafter") + ":" + e.getString("flowtype"))
            .collect(Collectors.toList());
    }

    @Test
    void submitBuildsOneRecordPerBillAndSavesItWithItsPersonFlow() {
        DynamicObject[] bills = bills(1001L, 1002L, 1003L);
        Map<Long, DynamicObject> records = ChgRecordService.getInstance().assembleChgRecordForSubmit(bills);

        // the linked draft is reused and cleared, the approved one skipped, the unlinked bill gets a new record
        long newId = bills[0].getLong("affrecord");
        // Bill 1001 had affrecord 0, so the id of its new record is read back from the bill.
        assertEquals(Set.of(9001L, newId), records.keySet());
        // Bill 1003 keeps 9002 and has no record in the result.
        assertEquals(9002L, bills[2].getLong("affrecord"));
        DynamicObject reused = records.get(9001L);
        // The reused draft keeps only rows built from bill 1002. Its old employee and
        // charge-person rows are gone, and its billno becomes T2.
        assertEquals(List.of("hrpi_assignment:0:200>200:", "hrpi_empposorgrel:0:400>400:"), entries(reused));
        assertEquals("T2", reused.getString("billno"));
        assertFalse(reused.getBoolean("isappend"));
        DynamicObject created = records.get(newId);
        assertTrue(created.getBoolean("isappend"));
        assertEquals("hdm_transferapply", created.getString("billsource.number"));
        assertEquals(100L, created.getLong("employee_id"));
        // Department 500 before and 501 after give two rows: one from 500 to 501 with flowtype 1,
        // and one staying at 500 with flowtype 2.
        assertTrue(entries(created).containsAll(List.of("hrpi_depemp:2:500>501:1", "hrpi_depemp:1:500>500:2")));
        assertEquals(List.of(200L, 200L), created.getDynamicObjectCollection("paramentry").stream()
            .map(p -> p.getLong("paramassignment")).collect(Collectors.toList()));

        OperationResult result = ChgRecordService.getInstance().submitBills(records);
        assertTrue(result.isSuccess());
        HRBaseServiceHelper flows = new HRBaseServiceHelper("hpfs_personflow");
        // Submitting deletes the draft's old flow 8001 and saves one flow for each department row
        // of the new record.
        assertFalse(flows.isExists(new QFilter[]{new QFilter("id", "=", 8001L)}));
        DynamicObject[] saved = flows.query("depemp,flowtype,chgrecord", new QFilter[]{new QFilter("chgrecord", "=", newId)});
        assertEquals(Set.of("501:1", "500:2"), java.util.Arrays.stream(saved)
            .map(f -> f.getLong("depemp.id") + ":" + f.getString("flowtype")).collect(Collectors.toSet()));
        assertEquals("0", new HRBaseServiceHelper("hpfs_chgrecord").loadSingle(newId).getString("datastatus"));
        // An empty map is accepted and yields no successful ids.
        assertTrue(ChgRecordService.getInstance().submitBills(new HashMap<>()).getSuccessPkIds().isEmpty());
    }

    @Test
    void effectRebuildsLinkedRecordsAndCreatesMissingOnes() {
        DynamicObject[] linked = bills(1002L);
        // Effect on bill 1002 rebuilds draft 9001 in place from the current employee data.
        Map<Long, DynamicObject> records = ChgRecordService.getInstance().assembleChgRecord(linked, new HashMap<>());
        List<String> rows = entries(records.get(9001L));
        // old rows stay except charge person and person flow; the ended relation ends its charge person
        assertEquals("hrpi_employee:1:100>0:", rows.get(0));
        assertTrue(rows.containsAll(List.of("hrpi_person:0:300>300:", "haos_chargeperson:3:650>650:", "hrpi_percontact:1:610>610:")));
        assertFalse(rows.contains("haos_chargeperson:3:1>1:"));
        // The relation row is in mode 2 and its after id points at a new row, not at 700 itself.
        assertTrue(rows.stream().anyMatch(r -> r.startsWith("hrpi_empentrel:2:700>") && !r.startsWith("hrpi_empentrel:2:700>700")));
        assertEquals(List.of(200L, 200L), records.get(9001L).getDynamicObjectCollection("paramentry").stream()
            .map(p -> p.getLong("paramassignment")).collect(Collectors.toList()));
        assertFalse(records.get(9001L).getBoolean("isappend"));
        // The effect time is taken from the bill's b_effectivedate of 2026-05-01.
        assertEquals("2026-05-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(records.get(9001L).getDate("effecttime")));
        assertFalse(new HRBaseServiceHelper("hpfs_personflow").isExists(new QFilter[]{new QFilter("id", "=", 8001L)}));

        DynamicObject[] unlinked = bills(1004L);
        Map<Long, DynamicObject> created = ChgRecordService.getInstance().assembleChgRecord(unlinked, new HashMap<>());
        // Bill 1004 had no record, so effect creates one and writes its id to the bill's
        // affrecord, which is then saved back to the store.
        long recordId = unlinked[0].getLong("affrecord");
        assertEquals(Set.of(recordId), created.keySet());
        assertTrue(new HRBaseServiceHelper("hpfs_chgrecord").isExists(new QFilter[]{new QFilter("id", "=", recordId)}));
        DynamicObject stored = new HRBaseServiceHelper("hdm_transferapply").loadSingle(1004L);
        assertEquals(recordId, stored.getLong("affrecord"));
        // The assignment change on bill 1004 leaves ba_a_tid pointing at a new assignment id,
        // neither 0 nor the old 200.
        assertTrue(stored.getLong("ba_a_tid") != 0L && stored.getLong("ba_a_tid") != 200L);

        Map<Long, DynamicObject> mappings = new HashMap<>();
        mappings.put(77L, new HRBaseServiceHelper("hpfs_filemapmanager").loadSingle(77L));
        // Mapping 77 lists percontact, pereduexp and empposorgrel in its entries, and pereduexp
        // and employee in its candidate entries. The set also holds empentrel, assignment and
        // chargeperson, which the mapping does not name.
        assertEquals(Set.of("hrpi_employee", "hrpi_empentrel", "hrpi_assignment", "hrpi_empposorgrel", "haos_chargeperson",
            "hrpi_percontact", "hrpi_pereduexp"), ChgRecordService.getInstance().getAllTargetEntityNumbers(mappings));
    }

    @Test
    void candidateSourceRowsPerMappedEntity() {
        DynamicObject mapping = new HRBaseServiceHelper("hpfs_filemapmanager").loadSingle(77L);
        // Rows are grouped first by source entity and then by candidate id. Only candidate 31 is
        // asked for.
        Map<String, Map<Long, List<DynamicObject>>> rows = ChgRecordService.getInstance()
            .getCandidateSourceEntityMap(Set.of(31L), new DynamicObject[]{mapping});
        assertEquals(Set.of("hcf_candidate", "hcf_caneduexp"), rows.keySet());
        assertEquals("Ann", rows.get("hcf_candidate").get(31L).get(0).getString("name"));
        // Education row 43 belongs to candidate 32, so it is left out, and both remaining rows sit
        // under 31.
        assertEquals(Set.of(31L), rows.get("hcf_caneduexp").keySet());
        assertEquals(Set.of("North", "South"), rows.get("hcf_caneduexp").get(31L).stream()
            .map(r -> r.getString("school")).collect(Collectors.toSet()));
    }
}
