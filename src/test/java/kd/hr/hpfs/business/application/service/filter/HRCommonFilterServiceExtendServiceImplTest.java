/*
 * Pins the built-in map from form numbers to history field paths: its size, per-form set sizes, a
 * sample path, and that related forms share one set instance.
 */
package kd.hr.hpfs.business.application.service.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class HRCommonFilterServiceExtendServiceImplTest {

    @Test
    void hisFieldsMapGivesTheHistoryFieldsPerForm() {
        Map<String, Set<String>> map = new HRCommonFilterServiceExtendServiceImpl().hisFieldsMap();
        assertEquals(57, map.size());
        // assertSame checks identity, so both form numbers map to the very same set object.
        assertSame(map.get("hdm_transferinbill"), map.get("hdm_mytransferbill"));
        assertEquals(20, map.get("hdm_transferapply").size());
        assertEquals(21, map.get("hdm_transferbatch").size());
        assertTrue(map.get("hdm_transferbatch").contains("ba_a_manageadminorg.id"));
        assertEquals(29, map.get("hom_onbrdinvite").size());
        assertSame(map.get("htm_quitapply"), map.get("htm_coopmanage"));
    }
}
