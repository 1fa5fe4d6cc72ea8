/*
 * Checks RepositoryUtils reads on hpfs_chgaction rows A1 (enable "1") and A2 (enable "0").
 * queryDynamicObjects with the isEnable filter returns only A1, reading just the selected number
 * field. queryByIds, even with a null field list, and queryById return rows whatever their enable
 * value.
 */
package kd.hr.hpfs.business.domain.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

class RepositoryUtilsTest {

    @Test
    void queriesSelectedFieldsOrWholeObjectsOfEnabledRows() {
        Store.reset();
        Host.seed(JSON.parseObject("{\"hpfs_chgaction\": [{\"id\": 1, \"number\": \"A1\", \"enable\": \"1\"},"
                + "{\"id\": 2, \"number\": \"A2\", \"enable\": \"0\"}]}"));
        DynamicObject[] enabled = RepositoryUtils.queryDynamicObjects("hpfs_chgaction", "number", RepositoryUtils.isEnable());
        assertEquals(1, enabled.length);
        assertEquals("A1", enabled[0].getString("number"));
        assertEquals(2, RepositoryUtils.queryByIds("hpfs_chgaction", null, Set.of(1L, 2L)).length);
        assertEquals("A2", RepositoryUtils.queryById("hpfs_chgaction", 2L).getString("number"));
    }
}
