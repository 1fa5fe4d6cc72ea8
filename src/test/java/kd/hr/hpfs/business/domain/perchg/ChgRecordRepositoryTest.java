/*
 * Checks that getEmpInfoChangeRecordMapByChgRecordId returns the employee ids of change records in
 * category 1240, one per record.
 */
package kd.hr.hpfs.business.domain.perchg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import standin.Host;
import standin.Store;

class ChgRecordRepositoryTest {

    @Test
    void employeeIdsOfEmployeeInfoChangeRecords() {
        Store.reset();
        Host.seed(JSON.parseObject("{\"hpfs_chgcategory\": [{\"id\": 1240}, {\"id\": 1010}],"
                + "\"hpfs_chgrecord\": [{\"id\": 1, \"employee\": 7, \"chgcategory\": 1240}, {\"id\": 2, \"employee\": 7, \"chgcategory\": 1240},"
                + "{\"id\": 3, \"employee\": 8, \"chgcategory\": 1010}, {\"id\": 4, \"chgcategory\": 1240}]}"));
        // Records 1 and 2 share employee 7, so 7 appears twice. Record 3 is in category 1010 and
        // record 4 has no employee, so neither adds an id.
        assertEquals(List.of(7L, 7L), ChgRecordRepository.getEmpInfoChangeRecordMapByChgRecordId(List.of(1L, 2L, 3L, 4L)));
    }
}
