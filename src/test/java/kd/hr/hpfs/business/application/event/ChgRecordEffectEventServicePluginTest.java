/*
 * Tests that the change-record effect event plugin reads comma-separated business keys from a JSON
 * event, keeps the ids of change records that exist with datastatus "1" or "0", and runs a single
 * "effect" operation on hpfs_chgrecord for them. Before each test, records 11 ("1"), 12 ("3") and
 * 13 ("0") are seeded; 14 is never stored.
 */
package kd.hr.hpfs.business.application.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bec.model.JsonEvent;
import standin.Host;
import standin.Recorder;
import standin.Store;

class ChgRecordEffectEventServicePluginTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Host.seed(JSON.parseObject("{\"hpfs_chgrecord\": [{\"id\": 11, \"datastatus\": \"1\"},"
                + "{\"id\": 12, \"datastatus\": \"3\"}, {\"id\": 13, \"datastatus\": \"0\"}]}"));
    }

    /**
     * Builds the payload shape the plugin reads: a JSON array whose first object holds every key
     * in one businessKeys string.
     */
    private static Object handle(String keys) {
        return new ChgRecordEffectEventServicePlugin().handleEvent(
                new JsonEvent("[{\"businessKeys\":\"" + keys + "\"}]"));
    }

    @Test
    void effectRunsOnExistingRecordsInAnOpenStatus() {
        // Of 11,12,13,14 only 11 and 13 pass, because 12 has status "3" and 14 does not exist; the
        // plugin returns null.
        assertNull(handle("11,12,13,14"));
        List<Object> operations = Recorder.of("operation");
        assertEquals(1, operations.size());
        Map<?, ?> operation = (Map<?, ?>) operations.get(0);
        assertEquals("effect", operation.get("operation"));
        assertEquals("hpfs_chgrecord", operation.get("entity"));
        assertEquals(List.of(11L, 13L), operation.get("ids"));
    }

    @Test
    void noQualifyingRecordRunsNothingAndBadKeysThrow() {
        handle("12,14");
        assertTrue(Recorder.of("operation").isEmpty());
        // A key that is not a number is not skipped; parsing it throws NumberFormatException out
        // of handleEvent.
        assertThrows(NumberFormatException.class, () -> handle("11,x"));
    }
}
