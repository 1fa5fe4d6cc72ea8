/*
 * Checks LicenseRepository paging and write-back on three detail rows. queryLicenseDetail(7001, 1)
 * returns just the row after id 7001. After that row's sign is changed, update returns its id, and
 * a fresh query reads the changed value.
 */
package kd.hr.hpfs.business.infrastructure.client.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

class LicenseRepositoryTest {

    @Test
    void pagesDetailsAfterAnIdAndWritesThemBack() {
        Store.reset();
        Host.seed(JSON.parseObject("{\"hpfs_licensedetail\": [{\"id\": 7001, \"person\": 101, \"sign\": \"a\"},"
                + " {\"id\": 7002, \"person\": 102, \"sign\": \"b\"}, {\"id\": 7003, \"person\": 103, \"sign\": \"c\"}]}"));

        DynamicObject[] page = LicenseRepository.queryLicenseDetail(7001L, 1);
        assertEquals(List.of(7002L), Arrays.stream(page).map(d -> d.getLong("id")).collect(Collectors.toList()));

        page[0].set("sign", "b2");
        assertEquals(List.of(7002L), Arrays.asList(LicenseRepository.update(page)));
        // The fresh query reads b2, so update stored the change and did not merely echo the ids.
        assertEquals("b2", LicenseRepository.queryLicenseDetail(7001L, 1)[0].getString("sign"));
    }
}
