/*
 * Checks that getActionPersonalChange returns the field configuration of an action's enabled guide
 * rule, grouped by each entry's changed object and then by field name. Two actions share rule 801,
 * one behind a disabled guide, and zero and missing ids are also covered.
 */
package kd.hr.hpfs.business.domain.perchg.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import standin.Host;
import standin.Store;

class ChgActionExecuteServiceTest {

    @Test
    void a12FieldConfigurationPerChangedObjectOfTheActionGuide() {
        Store.reset();
        Host.seed(JSON.parseObject("""
            {"hpfs_chgaction": [{"id": 101}, {"id": 102}],
             "hpfs_chgtactic": [{"id": 901, "chgobject": "hrpi_employee"}, {"id": 902, "chgobject": "hrpi_empposorgrel"}, {"id": 903}],
             "hpfs_chgrule": [{"id": 801, "chgaction": 101, "customentryentity": [
               {"chgtactic": 901, "chgfile": "laborreltype", "valuefixed": "11", "limittype": "0"},
               {"chgtactic": 902, "chgfile": "postype", "limittype": "1"},
               {"chgtactic": 903, "chgfile": "name", "limittype": "0"}]}],
             "hpfs_chgguidebase": [{"id": 1101, "chgaction": 101, "carrier": "1", "enable": "1", "chgrule": 801},
                                   {"id": 1102, "chgaction": 102, "carrier": "1", "enable": "0", "chgrule": 801}]}
            """));
        ChgActionExecuteService service = ChgActionExecuteService.getInstance();
        // Action 101 is passed as the string "101" here and 102 as an integer below; both forms
        // are accepted.
        Map<String, Map<String, Map<String, Object>>> data = (Map<String, Map<String, Map<String, Object>>>) service
                .getActionPersonalChange(Map.of("chgActionId", "101")).get("data");
        // Tactic 903 has no chgobject, so its name entry is dropped and only the two named objects
        // remain as keys.
        assertEquals(Set.of("hrpi_employee", "hrpi_empposorgrel"), data.keySet());
        Map<String, Object> config = data.get("hrpi_employee").get("laborreltype");
        assertEquals("11", config.get("valuefixed"));
        // A field map keeps entry settings such as valuefixed and limittype, but not the entry id
        // or its tactic reference.
        assertEquals(false, config.containsKey("id") || config.containsKey("chgtactic"));
        assertEquals("1", data.get("hrpi_empposorgrel").get("postype").get("limittype"));
        // Action 102 reaches rule 801 only through a guide with enable "0", so its data is empty;
        // an id of 0 also gives an empty map, while a missing chgActionId returns an error
        // message.
        assertEquals(Map.of(), service.getActionPersonalChange(Map.of("chgActionId", 102)).get("data"));
        assertEquals(Map.of(), service.getActionPersonalChange(Map.of("chgActionId", 0)).get("data"));
        assertEquals("事务变动错误，请检查输入内容。", service.getActionPersonalChange(new HashMap<>()).get("errorMsg"));
    }
}
