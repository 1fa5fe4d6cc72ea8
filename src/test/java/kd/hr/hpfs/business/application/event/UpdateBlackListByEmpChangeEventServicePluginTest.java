/*
 * Tests that the blacklist update plugin, given change-record ids, copies the employee's current
 * phone and email from hrpi_percontact onto that employee's blacklist rows. It does this only for
 * records in category 1240 and only for rows with businessstatus "1". Records 21 and 22 are
 * category 1240 for employees 1 and 2, and 23 is category 1010 for employee 3. Blacklist rows 31
 * (active) and 34 (inactive) belong to employee 1, 32 already matches employee 2's contacts, and
 * 33 belongs to employee 3.
 */
package kd.hr.hpfs.business.application.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import standin.Host;
import standin.Store;

class UpdateBlackListByEmpChangeEventServicePluginTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Host.seed(JSON.parseObject("{"
                + "\"hrpi_employee\": [{\"id\": 1}, {\"id\": 2}, {\"id\": 3}],"
                + "\"hpfs_chgcategory\": [{\"id\": 1240}, {\"id\": 1010}],"
                + "\"hpfs_chgrecord\": [{\"id\": 21, \"employee\": 1, \"chgcategory\": 1240},"
                + "  {\"id\": 22, \"employee\": 2, \"chgcategory\": 1240}, {\"id\": 23, \"employee\": 3, \"chgcategory\": 1010}],"
                + "\"hrpi_percontact\": [{\"employee\": 1, \"phone\": \"111\", \"peremail\": \"a@x\"},"
                + "  {\"employee\": 2, \"phone\": \"222\", \"peremail\": \"b@x\"}, {\"employee\": 3, \"phone\": \"333\"}],"
                + "\"hpfs_blacklist\": [{\"id\": 31, \"employee\": 1, \"businessstatus\": \"1\", \"phone\": \"old\", \"email\": \"a@x\"},"
                + "  {\"id\": 32, \"employee\": 2, \"businessstatus\": \"1\", \"phone\": \"222\", \"email\": \"b@x\"},"
                + "  {\"id\": 33, \"employee\": 3, \"businessstatus\": \"1\", \"phone\": \"old\"},"
                + "  {\"id\": 34, \"employee\": 1, \"businessstatus\": \"0\", \"phone\": \"old\"}]}"));
    }

    @Test
    void copiesChangedContactsOntoActiveBlacklistRowsOfEmployeeInfoChanges() {
        new UpdateBlackListByEmpChangeEventServicePlugin().handleEvent(new EntityEvent(List.of("21", "22", "23")));
        // An empty filter array loads every blacklist row; the rows are keyed by id for the checks
        // below.
        Map<Long, DynamicObject> rows = java.util.Arrays.stream(new HRBaseServiceHelper("hrpi_blacklist")
                .loadDynamicObjectArray(new kd.bos.orm.query.QFilter[0]))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        // Row 31 takes phone 111: it is active, and its employee 1 has record 21 in category 1240.
        assertEquals("111", rows.get(31L).getString("phone"));
        // Row 33 keeps "old" because employee 3's only record, 23, is in category 1010.
        assertEquals("old", rows.get(33L).getString("phone"));
        // Row 34 keeps "old" because its businessstatus is "0".
        assertEquals("old", rows.get(34L).getString("phone"));
        List<Object> updated = Store.journal().stream().map(change -> change.get("id")).collect(Collectors.toList());
        // Only row 31 is saved. Row 32 already holds 222 and b@x, so it is left unwritten, and
        // rows 33 and 34 are excluded as above.
        assertEquals(List.of(31L), updated);
    }

    @Test
    void emptyKeysDoNothingAndABadKeyIsRethrown() {
        // An empty key list reaches no save at all.
        new UpdateBlackListByEmpChangeEventServicePlugin().handleEvent(new EntityEvent(List.of()));
        assertEquals(0, Store.journal().size());
        // A non-numeric key propagates as NumberFormatException instead of being skipped.
        assertThrows(NumberFormatException.class,
                () -> new UpdateBlackListByEmpChangeEventServicePlugin().handleEvent(new EntityEvent(List.of("x"))));
    }
}
