/*
 * Exercises the termination step of PerChgTplTerminationUtils on quit-apply bills. buildBillParams
 * turns one loaded bill into service parameters, and callBizService sends them to a named app,
 * service and method and returns whether the reply was a success. buildContractParams builds the
 * input for ending the employee's contracts. Bill 450 names employee 100, assignment 200 and a
 * target labor relation status. Bill 451 names employee 101, who has no employment relation row at
 * all.
 */
package kd.hr.hpfs.business.domain.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.DateUtils;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Store;

class PerChgTplTerminationUtilsTest {

    @Test
    void terminationStepCallsTheServiceWithTheBillParams() {
        Store.reset();
        Host.seed(JSON.parseObject("""
            {"hbss_laborrelstatus": [{"id": 1010}, {"id": 1030}],
             "hrpi_employee": [{"id": 100}, {"id": 101}], "hrpi_assignment": [{"id": 200, "employee": 100}],
             "hrpi_empentrel": [{"id": 50, "employee": 100, "iscurrentdata": true, "laborrelstatus": 1010}],
             "htm_quitapply": [{"id": 450, "bb_em_tid": 100, "bb_a_tid": 200, "ba_e_laborrelstatus": 1030,
                                "b_effectivedate": "2024-07-01"},
                               {"id": 451, "bb_em_tid": 101, "ba_e_laborrelstatus": 1030, "b_effectivedate": "2024-03-01"}]}"""));
        HRBaseServiceHelper bills = new HRBaseServiceHelper("htm_quitapply");
        // bb_em_tid becomes employee_id and bb_a_tid becomes assignment_id. effecttime is the
        // bill's b_effectivedate, and contractenddate is the day before it, as the next assertions
        // show.
        Map<String, Object> params = PerChgTplTerminationUtils.buildBillParams(bills.loadSingle(450L));
        assertEquals(100L, params.get("employee_id"));
        assertEquals(200L, params.get("assignment_id"));
        assertEquals("2024-06-30", DateUtils.dateToString((java.util.Date) params.get("contractenddate"), "yyyy-MM-dd"));
        assertEquals("2024-07-01", DateUtils.dateToString((java.util.Date) params.get("effecttime"), "yyyy-MM-dd"));

        // Employee 100 has a current hrpi_empentrel row (id 50), so the service reply counts as a
        // success.
        assertTrue(PerChgTplTerminationUtils.callBizService("hrpi", "IEmpTerminationService", "terminateEmployee", params));
        // a reply with success = false (no current relation) fails the call
        assertFalse(PerChgTplTerminationUtils.callBizService("hrpi", "IEmpTerminationService", "terminateEmployee",
                PerChgTplTerminationUtils.buildBillParams(bills.loadSingle(451L))));

        // Built from the same bill 450. The single employee is wrapped in a list, and protocol
        // types "1" and "2" are both requested. The cause id 1020 appears nowhere in the seeded
        // rows.
        Map<String, Object> contract = PerChgTplTerminationUtils.buildContractParams(bills.loadSingle(450L));
        assertEquals(List.of(100L), contract.get("employeeIds"));
        assertEquals(List.of("1", "2"), contract.get("protocolTypes"));
        assertEquals(1020L, contract.get("terminateCauseId"));
    }
}
