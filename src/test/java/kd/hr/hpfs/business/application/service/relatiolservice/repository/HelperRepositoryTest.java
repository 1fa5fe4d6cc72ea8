/*
 * Checks the repository's two groupings of current superior relations: by subordinate employee and
 * by the superior's employee. In both, a relation counts only when it is current and in business
 * status 1. Grouping by superior also requires the superior's position relation to be a latest
 * record.
 */
package kd.hr.hpfs.business.application.service.relatiolservice.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

class HelperRepositoryTest {

    /**
     * Turns each group into sorted ids in a TreeMap, so comparisons ignore row order within
     * groups.
     */
    private static Map<Long, List<Long>> ids(Map<Long, List<DynamicObject>> grouped) {
        Map<Long, List<Long>> ids = new TreeMap<>();
        grouped.forEach((key, rows) -> ids.put(key, rows.stream().map(row -> row.getLong("id")).sorted().collect(Collectors.toList())));
        return ids;
    }

    @Test
    void a14CurrentSuperiorRelationsByEmployeeAndBySuperior() {
        Store.reset();
        Host.seed(JSON.parseObject("""
            {"hrpi_empposorgrel": [{"id": 2001, "employee": 2, "isseqlatestrecord": true, "isdeleted": false},
                                   {"id": 2002, "employee": 2, "isseqlatestrecord": true, "isdeleted": false},
                                   {"id": 2003, "employee": 3, "isseqlatestrecord": true, "isdeleted": false},
                                   {"id": 2004, "employee": 2, "isseqlatestrecord": false, "isdeleted": false}],
             "hrpi_empsuprel": [
               {"id": 2101, "employee": 3, "superiorempposorgrel": 2001, "businessstatus": "1", "iscurrentdata": true},
               {"id": 2102, "employee": 4, "superiorempposorgrel": 2002, "businessstatus": "1", "iscurrentdata": true},
               {"id": 2103, "employee": 5, "superiorempposorgrel": 2001, "businessstatus": "2", "iscurrentdata": true},
               {"id": 2104, "employee": 3, "superiorempposorgrel": 2004, "businessstatus": "1", "iscurrentdata": true},
               {"id": 2105, "employee": 3, "superiorempposorgrel": 2001, "businessstatus": "1", "iscurrentdata": false}]}
            """));
        // Employee 3 gets 2101 and 2104 but not the non-current 2105, and 4 gets 2102. Employee 9
        // has no relations, so it has no key.
        assertEquals(Map.of(3L, List.of(2101L, 2104L), 4L, List.of(2102L)),
                ids(HelperRepository.getEmpEmpSupRelMapByEmp(List.of(3L, 4L, 9L))));
        // Employee 2 owns position relations 2001 and 2002; 2004 is not a latest record. 2103 is
        // status 2 and 2104 points at 2004, so only 2101 and 2102 remain. Employee 3 supervises no
        // one and is absent.
        assertEquals(Map.of(2L, List.of(2101L, 2102L)), ids(HelperRepository.getEmpEmpSupRelMapBySupEmp(List.of(2L, 3L))));
    }
}
