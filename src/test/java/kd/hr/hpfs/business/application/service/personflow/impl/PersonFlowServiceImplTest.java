/*
 * Tests person-flow generation and completion. generatePersonFlow validates its parameter map,
 * reads the change record's entries and writes flow rows, with completion finished in the
 * background. completePersonFlow revisits stored rows. The seed has one employee with two current
 * position relations, admin org versions keyed by boid and date range, and two change records:
 * 9001 with entries and 9002 already holding flows.
 */
package kd.hr.hpfs.business.application.service.personflow.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.application.service.personflow.IPersonFlowService;
import standin.Host;
import standin.Store;

/** Person-flow subjects generated from a change record's department-employee entries and completed in the background. */
class PersonFlowServiceImplTest {

    /**
     * Each test reads or rewrites flow rows, so the same seed is rebuilt before every test.
     */
    @BeforeEach
    void seed() {
        Store.reset();
        Host.seed(JSON.parseObject("""
            {"hpfs_chgcategory": [{"id": 21}], "hpfs_chgaction": [{"id": 11}],
             "hrpi_person": [{"id": 300, "name": "Lin", "number": "P300"}],
             "hrpi_cmpemp": [{"id": 800, "managingscope": 810}], "hrpi_managingscope": [{"id": 810}],
             "hrpi_employee": [{"id": 100, "person": 300, "laborreltype": 820}], "hbss_laborreltype": [{"id": 820}],
             "hrpi_empentrel": [{"id": 700, "employee": 100, "enterprise": 830, "iscurrentdata": true},
                                {"id": 699, "employee": 100, "enterprise": 831, "iscurrentdata": false}],
             "hbss_enterprise": [{"id": 830}, {"id": 831}],
             "hrpi_depemp": [{"id": 500}, {"id": 501}],
             "haos_adminorghrf7": [{"id": 900, "boid": 900, "bsed": "2020-01-01", "structvid": 950, "longnumber": "01!02"},
               {"id": 901, "boid": 901, "bsed": "2020-01-01", "bsled": "2026-01-31", "structvid": 951, "longnumber": "01!03"},
               {"id": 902, "boid": 901, "bsed": "2026-02-01", "structvid": 952, "longnumber": "01!04"}],
             "hrpi_empposorgrel": [
               {"id": 401, "depemp": 501, "employee": 100, "person": 300, "cmpemp": 800, "adminorg": 900, "iscurrentdata": true},
               {"id": 400, "depemp": 500, "employee": 100, "person": 300, "cmpemp": 800, "adminorg": 901, "iscurrentdata": true}],
             "hpfs_chgrecord": [
               {"id": 9001, "bill": 1001, "billsource": "hdm_transferapply", "entryentity": [
                 {"chgentity": "hrpi_depemp", "chgmode": "2", "idbefore": 500, "idafter": 501, "flowtype": "1"},
                 {"chgentity": "hrpi_depemp", "chgmode": "1", "idbefore": 500, "idafter": 500, "flowtype": "2"},
                 {"chgentity": "hrpi_depemp", "chgmode": "0", "idbefore": 502, "flowtype": "0"},
                 {"chgentity": "hrpi_employee", "chgmode": "0", "idbefore": 100, "flowtype": "1"}]},
               {"id": 9002}],
             "hpfs_personflow": [
               {"id": 8001, "chgrecord": 9002, "depemp": 500, "flowtype": "1", "completionresult": "0"},
               {"id": 8003, "chgrecord": 9002, "depemp": 501, "flowtype": "2", "completionresult": "1", "flowtime": "2026-03-02"}]}
            """));
    }

    /**
     * Builds a full parameter map: flow date 2026-03-02, action 11 and category 21 match seeded
     * rows, and the change record varies per test.
     */
    private static Map<String, Object> params(Object record) {
        Map<String, Object> params = new HashMap<>();
        params.put("flowTime", java.sql.Date.valueOf("2026-03-02"));
        params.put("chgAction", 11L);
        params.put("chgCategory", 21L);
        params.put("chgRecord", record);
        return params;
    }

    private static DynamicObject[] flows(long record) {
        return new HRBaseServiceHelper("hpfs_personflow").loadDynamicObjectArray(
            new QFilter[]{new QFilter("chgrecord", "=", record)});
    }

    @Test
    void generateCreatesRowsForFlowingDepEmpEntriesAndCompletesThem() throws InterruptedException {
        Tuple<Boolean, String> result = IPersonFlowService.getInstance().generatePersonFlow(params(9001L));
        // The flow fields asserted below are filled in the background, so the test waits for the
        // pools before reading them.
        ThreadPools.awaitAll();
        assertEquals(Boolean.TRUE, result.item1);
        Map<Long, DynamicObject> rows = Arrays.stream(flows(9001L)).collect(Collectors.toMap(r -> r.getLong("depemp.id"), r -> r));
        // Only the depemp entries for 500 and 501 produce rows; the entry for 502 and the
        // hrpi_employee entry add none.
        assertEquals(Set.of(500L, 501L), rows.keySet());
        DynamicObject in = rows.get(501L);
        assertEquals("1", in.getString("flowtype"));
        assertEquals("0", in.getString("completionresult"));
        assertEquals("Lin", in.getString("personname"));
        // The enterprise comes from the current empentrel 700 (830), not the non-current 699
        // (831).
        assertEquals(830L, in.getLong("enterprise.id"));
        assertEquals(810L, in.getLong("managescope.id"));
        // Position relation 401 links depemp 501 to org 900, whose long number is 01!02.
        assertEquals("01!02", in.getString("orglongnumber"));
        // The flow date 2026-03-02 gives year 2026 and, being in March, quarter 1.
        assertEquals(2026, in.getInt("flowyear"));
        assertEquals(1, in.getInt("flowquarter"));
        DynamicObject out = rows.get(500L);
        // the version of org 901 valid on the flow date, and an out flow matched by the stored in flow
        assertEquals(902L, out.getLong("adminorghis"));
        assertEquals(952L, out.getLong("orglonghisid"));
        assertEquals("0", out.getString("exceptionstatus"));
        assertEquals("hdm_transferapply", out.getString("billsource.number"));
    }

    @Test
    void generateRejectsMissingParametersExistingAndUnknownRecords() {
        IPersonFlowService service = IPersonFlowService.getInstance();
        // An empty map and a map missing one key each produce their own message.
        assertEquals("The parameter is empty", service.generatePersonFlow(new HashMap<>()).item2);
        Map<String, Object> noCategory = params(9001L);
        noCategory.remove("chgCategory");
        assertEquals("Can not found the parameter chgCategory", service.generatePersonFlow(noCategory).item2);
        // Record 9002 already has flow rows 8001 and 8003, so generation refuses it with item1
        // false.
        Tuple<Boolean, String> existing = service.generatePersonFlow(params(9002L));
        assertEquals(Boolean.FALSE, existing.item1);
        assertTrue(existing.item2.startsWith("Already exists the chgRecord:"));
        // Unknown record 9999 gets an error message and writes no rows.
        assertEquals("Can not found the chg record", service.generatePersonFlow(params(9999L)).item2);
        assertEquals(0, flows(9999L).length);
    }

    @Test
    void completeRetriesFailedRowsAndFlagsOutFlowsWithoutInFlow() {
        // Row 8003 had completionresult 1 and is processed again. It ends at 0 with person 300 and
        // org 900 filled in. Its exceptionstatus is 1, as an out flow (type 2) with no matching in
        // flow.
        IPersonFlowService.getInstance().completePersonFlow();
        DynamicObject retried = new HRBaseServiceHelper("hpfs_personflow").loadSingle(8003L);
        assertEquals("0", retried.getString("completionresult"));
        assertEquals("1", retried.getString("exceptionstatus"));
        assertEquals(300L, retried.getLong("person.id"));
        assertEquals(900L, retried.getLong("adminorg.id"));
        // Row 8001, an in flow already at result 0, gets no exception status.
        assertEquals("", new HRBaseServiceHelper("hpfs_personflow").loadSingle(8001L).getString("exceptionstatus"));
    }
}
