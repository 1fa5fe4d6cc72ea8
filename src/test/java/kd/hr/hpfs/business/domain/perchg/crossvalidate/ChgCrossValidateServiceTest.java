/*
 * Checks the change cross-validation service against a seeded store holding change actions, one
 * enabled and one disabled cross-validation rule, and four change records of employee 100. Each
 * test reseeds the store in seed, builds requests through param and calls one entry point:
 * crossValidate for a single request, crossValidateBatch for several, or getCrossValidateBills for
 * the pending-record list. The expected rows follow from each record's status, effect time, bill
 * and assignment, and records in status 1 are never reported.
 */
package kd.hr.hpfs.business.domain.perchg.crossvalidate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import standin.Host;
import standin.Store;

/** Pending records of an employee that conflict with a requested action, and the list of those records. */
class ChgCrossValidateServiceTest {

    /**
     * Requested effect time in epoch milliseconds, named for the first of April, which places it
     * between the March and June effect times of records 9001 and 9002.
     */
    private static final long APRIL_FIRST = 1775001600000L;

    @BeforeEach
    void seed() {
        // The reset comes before the seed so that rows left by an earlier test do not change the
        // counts asserted below.
        Store.reset();
        // Rule 61 is enabled and pairs the requested action 12 with action 11, which every record
        // carries, so its notice "Blocked" is the one reported; rule 62 has enable "0". Record
        // 9004 sits on assignment 201 rather than 200, and 9003 has status 1 and no bill source.
        Host.seed(JSON.parseObject("""
            {"hpfs_chgcategory": [{"id": 21, "name": "Transfer"}],
             "hpfs_chgaction": [{"id": 11, "name": "Transfer out", "chgcategory": 21}, {"id": 12, "name": "Resign"}],
             "hrpi_employee": [{"id": 100}],
             "hpfs_chgcrossvalid": [
               {"id": 61, "uncommittedtrans": 12, "committedtrans": 11, "condition": "1", "crossstatus": "0,2",
                "orgrelvalidtype": "1", "crossresult": "1", "crossnoti": "Blocked", "enable": "1"},
               {"id": 62, "uncommittedtrans": 12, "committedtrans": 11, "condition": "2", "crossstatus": "0,2",
                "orgrelvalidtype": "0", "crossresult": "2", "crossnoti": "Warn", "enable": "0"}],
             "hpfs_chgrecord": [
               {"id": 9001, "datastatus": "0", "employee": 100, "chgaction": 11, "chgcategory": 21, "effecttime": "2026-03-01",
                "bill": 1001, "billno": "T1", "billsource": "hdm_transferapply", "paramentry": [{"paramassignment": 200}],
                "entryentity": [{"chgentity": "hrpi_employee", "idbefore": 100}, {"chgentity": "hrpi_depemp", "idbefore": 500}]},
               {"id": 9002, "datastatus": "2", "employee": 100, "chgaction": 11, "chgcategory": 21, "effecttime": "2026-06-01",
                "billsource": "hdm_transferapply", "paramentry": [{"paramassignment": 200}]},
               {"id": 9004, "datastatus": "2", "employee": 100, "chgaction": 11, "chgcategory": 21, "effecttime": "2026-02-01",
                "billno": "T4", "billsource": "hdm_transferapply", "paramentry": [{"paramassignment": 201}]},
               {"id": 9003, "datastatus": "1", "employee": 100, "chgaction": 11, "effecttime": "2026-01-01"}]}
            """));
    }

    /**
     * Builds a request for action 12 at APRIL_FIRST with bill number R1; only the employee and
     * assignment ids vary between calls, and both are passed as strings.
     */
    private static Map<String, Object> param(String employeeId, String assignmentId) {
        Map<String, Object> param = new HashMap<>();
        param.put("actionId", "12");
        param.put("employeeId", employeeId);
        param.put("assignmentId", assignmentId);
        param.put("effectTime", APRIL_FIRST);
        param.put("billNo", "R1");
        return param;
    }

    @Test
    @SuppressWarnings("unchecked")
    void crossValidateFindsEarlierPendingRecordOnTheSameAssignment() {
        // Trace: 9001 (status 0, March, assignment 200) is returned, while 9002 has a later effect
        // time and no bill, 9004 is on assignment 201 and 9003 has status 1, so one row remains.
        Map<String, Object> res = ChgCrossValidateService.getInstance().crossValidate(param("100", "200"));
        assertEquals(true, res.get("success"));
        List<Map<String, Object>> data = (List<Map<String, Object>>) res.get("data");
        assertEquals(1, data.size());
        // billId comes back as the string form of the record's bill 1001, and billNoSource echoes
        // the request's own bill number R1 rather than the record's T1.
        assertEquals("1001", data.get(0).get("billId"));
        assertEquals("hdm_transferapply", data.get(0).get("billSource"));
        assertEquals("Blocked", data.get(0).get("crossValidNoti"));
        assertEquals("R1", data.get(0).get("billNoSource"));

        // An empty employee id makes the call fail, but data is still an empty list rather than
        // null.
        Map<String, Object> missing = ChgCrossValidateService.getInstance().crossValidate(param("", "200"));
        assertEquals(false, missing.get("success"));
        assertTrue(((List<?>) missing.get("data")).isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void crossValidateBatchKeysConflictsAndErrorsByEmployee() {
        Map<String, Object> res = ChgCrossValidateService.getInstance()
            .crossValidateBatch(List.of(param("100", "201"), param("0", "200")));
        assertEquals(true, res.get("success"));
        // The request for employee 0 is reported under errorMsg, keyed by the id string "0", while
        // matches go into data keyed by the Long employee id; one rejected request still leaves
        // success true.
        assertEquals(List.of("0"), List.copyOf(((Map<String, String>) res.get("errorMsg")).keySet()));
        List<Map<String, Object>> data = ((Map<Long, List<Map<String, Object>>>) res.get("data")).get(100L);
        // On assignment 201 only 9004 (status 2, February) matches, so its bill number T4 is the
        // sole row.
        assertEquals(List.of("T4"), data.stream().map(row -> row.get("billNo")).collect(Collectors.toList()));

        // When every request is rejected, data is an empty map rather than absent.
        Map<String, Object> allRejected = ChgCrossValidateService.getInstance().crossValidateBatch(List.of(param("0", "1")));
        assertTrue(((Map<?, ?>) allRejected.get("data")).isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void crossValidateBillsListsPendingRecordsWithTheirBillSource() {
        // With a null assignment id the list spans all of the employee's pending records, 9001,
        // 9002 and 9004, including 9002 dated after the requested time, while 9003 in status 1 is
        // left out.
        Map<String, Object> res = ChgCrossValidateService.getInstance().getCrossValidateBills(param("100", null));
        assertEquals(true, res.get("success"));
        List<Map<String, Object>> data = (List<Map<String, Object>>) res.get("data");
        assertEquals(3, data.size());
        assertTrue(data.stream().allMatch(row -> "hdm_transferapply".equals(row.get("billSource"))));
        Map<String, Object> first = data.stream().filter(row -> Long.valueOf(9001L).equals(((Number) row.get("chgRecordId")).longValue()))
            .findFirst().get();
        // depEmpId is the idbefore of 9001's hrpi_depemp entry row, 500.
        assertEquals(500, ((Number) first.get("depEmpId")).intValue());
        assertEquals(100, ((Number) first.get("employeeId")).intValue());
        assertFalse(data.stream().anyMatch(row -> "1".equals(row.get("status"))));
    }
}
