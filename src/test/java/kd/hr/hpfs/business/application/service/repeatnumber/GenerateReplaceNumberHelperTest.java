/*
 * Checks the replacement number helper against seeded employees, labour-relation statuses and
 * their status categories. getOldNumber returns a map holding oldempnumber for a number that has
 * suffixed rows, and an empty map otherwise.
 */
package kd.hr.hpfs.business.application.service.repeatnumber;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import standin.Host;
import standin.Store;

class GenerateReplaceNumberHelperTest {

    /**
     * Builds one hrpi_employee row as JSON. person is always id + 100 and initstatus and
     * datastatus are fixed, so only the number, status and current flag vary between rows.
     */
    private static String employee(long id, String number, long status, boolean current) {
        return String.format("{\"id\": %d, \"empnumber\": \"%s\", \"person\": %d, \"laborrelstatus\": %d,"
                + " \"iscurrentversion\": %b, \"initstatus\": \"2\", \"datastatus\": \"1\"}", id, number, id + 100, status, current);
    }

    @Test
    void a13ReplacementNumberTakesTheHighestSuffixOfTheDepartedNumber() {
        Store.reset();
        // Status 23 belongs to category 1030 and status 24 to 1010. The E100 rows include edge
        // cases: R9 is not a current version, E1000 only shares the prefix, and R4x carries a
        // trailing letter.
        Host.seed(JSON.parseObject("{\"hbss_labrelstatusprd\": [{\"id\": 1010}, {\"id\": 1030}],"
                + "\"hbss_laborrelstatus\": [{\"id\": 23, \"labrelstatusprd\": 1030}, {\"id\": 24, \"labrelstatusprd\": 1010}],"
                + "\"hrpi_employee\": [" + String.join(",", employee(1, "E100", 23, true), employee(2, "E100-R1", 23, true),
                employee(3, "E100-R3", 24, true), employee(4, "E100-R4x", 24, true), employee(5, "E1000", 24, true),
                employee(6, "E100-R9", 24, false), employee(10, "E200", 24, true), employee(21, "E300", 23, true),
                employee(22, "E300", 23, true), employee(23, "E300", 23, true)) + "]}"));
        GenerateReplaceNumberHelper helper = GenerateReplaceNumberHelper.getInstance();
        assertEquals(Map.of("oldempnumber", "E100-R4"), helper.getOldNumber("E100"));
        // E200 has one status-24 row with no suffix, and E300 has three identical status-23 rows.
        // Both give an empty map, as does an empty number.
        assertEquals(Map.of(), helper.getOldNumber("E200"));
        assertEquals(Map.of(), helper.getOldNumber("E300"));
        assertEquals(Map.of(), helper.getOldNumber(""));
    }
}
