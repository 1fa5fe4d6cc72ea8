/*
 * Gives each person-data repository one representative query over a shared data set and checks
 * which rows come back. seed rebuilds the same rows before every test: two employees with
 * assignments, position, employment and job relations, service lengths, user links, contacts,
 * change reasons and blacklist rows. Employee 1 usually holds the current, primary, enabled or
 * active row, and employee 2 or a second row for employee 1 holds the one that must be filtered
 * out. The ids helper sorts the returned ids, so comparisons do not depend on query order.
 */
package kd.hr.hpfs.business.infrastructure.client.hrpi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Store;

/** One representative query per person-data repository, answered from the store. */
class HrpiRepositoriesTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Host.seed(JSON.parseObject("{"
                + "\"hrpi_employee\": [{\"id\": 1, \"empnumber\": \"E1\"}, {\"id\": 2, \"empnumber\": \"E2\"}],"
                + "\"hrpi_assignment\": [{\"id\": 10, \"employee\": 1, \"isprimary\": true}, {\"id\": 20, \"employee\": 2, \"isprimary\": false}],"
                + "\"hrpi_trialperiod\": [{\"id\": 100, \"assignment\": 10}],"
                + "\"hrpi_empposorgrel\": [{\"id\": 40, \"employee\": 1, \"assignment\": 10, \"isprimary\": true,"
                + "  \"isseqlatestrecord\": true, \"isdeleted\": false, \"posstatus\": 1010, \"iscurrentdata\": true},"
                + "  {\"id\": 41, \"employee\": 1, \"assignment\": 10, \"isprimary\": true, \"isseqlatestrecord\": false}],"
                + "\"hrpi_empentrel\": [{\"id\": 50, \"employee\": 1, \"ishired\": true, \"iscurrentdata\": true},"
                + "  {\"id\": 51, \"employee\": 2, \"ishired\": false, \"iscurrentdata\": true}],"
                + "\"hrpi_empjobrel\": [{\"id\": 60, \"employee\": 1, \"startdate\": \"2020-01-01\", \"enddate\": \"2999-12-31\"},"
                + "  {\"id\": 61, \"employee\": 1, \"startdate\": \"2010-01-01\", \"enddate\": \"2019-12-31\"}],"
                + "\"hrpi_perserlen\": [{\"id\": 70, \"employee\": 1, \"iscurrentdata\": true}, {\"id\": 71, \"employee\": 2, \"iscurrentdata\": false}],"
                + "\"hrpi_cmpemp\": [{\"id\": 80, \"boid\": 8}, {\"id\": 81, \"boid\": 9}],"
                + "\"hrpi_depemp\": [{\"id\": 90, \"employee\": 1}, {\"id\": 91, \"employee\": 2}],"
                + "\"hrpi_personuserrel\": [{\"employee\": 1, \"user\": 7, \"enable\": \"1\"}, {\"employee\": 2, \"user\": 8, \"enable\": \"0\"}],"
                + "\"hrpi_percontact\": [{\"employee\": 2, \"phone\": \"222\"}],"
                + "\"hpfs_chgevent\": [{\"id\": 5}, {\"id\": 6}],"
                + "\"hpfs_chgcategory\": [{\"id\": 500, \"chgevent\": 5}, {\"id\": 600, \"chgevent\": 6}],"
                + "\"hpfs_chgreason\": [{\"id\": 301, \"chgcategory\": [500]}, {\"id\": 302, \"chgcategory\": [600]}, {\"id\": 303}],"
                + "\"hpfs_blacklist\": [{\"id\": 31, \"employee\": 1, \"businessstatus\": \"1\"}, {\"id\": 32, \"employee\": 1, \"businessstatus\": \"0\"}]}"));
    }

    private static List<Long> ids(DynamicObject[] rows) {
        return Arrays.stream(rows).map(dy -> dy.getLong("id")).sorted().collect(Collectors.toList());
    }

    @Test
    void assignmentRepositoryGivesTheLatestPrimaryPositionRelation() {
        // Relations 40 and 41 both belong to assignment 10 and are primary, but only 40 has
        // isseqlatestrecord set, so 41 is dropped.
        assertEquals(List.of(40L), ids(AssignmentRepository.getInstance().getLatestPrimaryEmpposorgrel(List.of(10L))));
        // The trial period is looked up by its assignment, so assignment 10 gives row 100.
        assertEquals(100L, AssignmentRepository.getInstance().getTrialperiod(10L).getLong("id"));
    }

    @Test
    void chgReasonRepositoryKeepsReasonsOfTheEventOrWithoutCategory() {
        // Reason 301 lies in category 500 of event 5 and 303 has no category, so both are kept.
        // 302 lies in category 600 of event 6 and is dropped.
        assertEquals(List.of(301L, 303L), ChgReasonRepository.getIdByChgEventId(5L).stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void cmpAndDepEmpRepositoriesQuery() {
        QFilter[] byEmployee = {new QFilter("employee", "=", 1L)};
        // queryOne filters on boid, so boid 8 gives row 80 and not row 81 with boid 9.
        assertEquals(80L, CmpEmpRepository.getInstance().queryOne("id", new QFilter[]{new QFilter("boid", "=", 8L)}).getLong("id"));
        // Only row 90 belongs to employee 1.
        assertEquals(List.of(90L), ids(DepEmpRepository.getInstance().query("id", byEmployee)));
    }

    @Test
    void commonRepositoryReadsByPkAndNumber() {
        // Reads only empnumber of the row with primary key 2.
        assertEquals("E2", CommonRepository.queryDynamicObjectByPk("hrpi_employee", "empnumber", 2L).getString("empnumber"));
        // isExists is true because one row, employee 1's, has number E1.
        assertTrue(CommonRepository.isExists("hrpi_employee", new QFilter[]{new QFilter("empnumber", "=", "E1")}));
    }

    @Test
    void empJobRelRepositoryGivesTheRecordValidOnTheDate() {
        // Row 60 is still open because its end date lies far ahead, while row 61 has already
        // ended. With null for both last arguments only 60 comes back, so null does not switch off
        // the date filter.
        assertEquals(List.of(60L), ids(EmpJobRelRepository.getInstance().getEmpJobRelByEmpIds(List.of(1L), null, null)));
    }

    @Test
    void employeeAttachRepositoryGivesCurrentServiceLength() {
        // Row 71 of employee 2 is not current, so the map holds one entry, keyed by employee id 1.
        Map<Long, DynamicObject> byEmployee = EmployeeAttachRepository.queryBatchPerSerLenByEmpIds("id,employee", List.of(1L, 2L));
        assertEquals(1, byEmployee.size());
        assertEquals(70L, byEmployee.get(1L).getLong("id"));
    }

    @Test
    void employeeRepositoryTellsWhoIsHired() {
        // Employee 1's current employment relation (50) is hired. Employee 2's current one (51) is
        // not, giving false rather than an error.
        assertTrue(EmployeeRepository.empIsHired(1L));
        assertFalse(EmployeeRepository.empIsHired(2L));
    }

    @Test
    void empposorgrelRepositoryMapsPrimaryRelationsByEmployee() {
        // Only employee 1 has a primary position relation (40, the latest one). Employee 2 is
        // simply absent from the map.
        Map<Long, DynamicObject> map = EmpposorgrelRepository.getAssignmentIsPrimary("id,employee", List.of(1L, 2L));
        assertEquals(40L, map.get(1L).getLong("id"));
        assertNull(map.get(2L));
    }

    @Test
    void hrpiAssignmentRepositoryGivesThePrimaryAssignment() {
        // Assignment 20 of employee 2 is not primary, so only assignment 10 is returned.
        assertEquals(List.of(10L), ids(HRPIAssignmentRepository.queryPriAssignmentIncludeDepartByEmpId("id", List.of(1L, 2L))));
    }

    @Test
    void hrpiEmployeeRepositoryReadsContactsFlat() {
        // The selected dotted field employee.id is read back from the flat result under the same
        // dotted key, next to the plain phone field.
        DynamicObject[] contacts = HRPIEmployeeRepository.getPerContacts("employee.id,phone", List.of(2L));
        assertEquals(2L, contacts[0].getLong("employee.id"));
        assertEquals("222", contacts[0].getString("phone"));
    }

    @Test
    void hpfsBlackListRepositoryGivesActiveRows() {
        // Blacklist rows 31 and 32 both belong to employee 1, but only 31 has businessstatus "1".
        assertEquals(List.of(31L), ids(HpfsBlackListRepository.queryBlackListByEmployeeIds("id", List.of(1L))));
    }

    @Test
    void personUserRelRepositoryMapsEnabledUsers() {
        // Only links with enable "1" count: employee 1 maps to user 7 and back. Employee 2 and
        // user 8, whose link has enable "0", are missing from both maps. The values are lists, so
        // one id can map to several.
        assertEquals(Map.of(1L, List.of(7L)), PersonUserRelRepository.employee2BosUser(List.of(1L, 2L)));
        assertEquals(Map.of(7L, List.of(1L)), PersonUserRelRepository.bosUser2Employee(List.of(7L, 8L)));
    }
}
