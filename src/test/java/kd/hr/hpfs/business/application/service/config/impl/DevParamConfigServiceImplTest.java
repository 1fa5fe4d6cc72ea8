/*
 * Checks the dev-parameter service against seeded app, dev-config and system-parameter tables. It
 * covers small and large values looked up by business key, the answer after a stored row changes,
 * rows listed by app number, and a typed app parameter. Every read goes through
 * IDevParamConfigService.getInstance. The order matters: the first reads happen before row 1301 is
 * rewritten, so the later read shows the cached value.
 */
package kd.hr.hpfs.business.application.service.config.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.application.service.config.IDevParamConfigService;
import standin.Host;
import standin.Store;

class DevParamConfigServiceImplTest {

    @Test
    void a16DevParamsThroughTheAppCacheAppListsAndAppParameters() {
        // Reset before seeding, so the assertions depend only on the rows seeded in this test.
        Store.reset();
        Host.seed(JSON.parseObject("""
            {"bos_devportal_bizapp": [{"id": 1201, "number": "hpfs"}, {"id": 1202, "number": "hom"}],
             "hpfs_devconfig": [{"id": 1301, "businesskey": "i3_test_enable", "businessvalue": "true", "app": 1201},
                                {"id": 1302, "businesskey": "i3_test_big", "largebusinessvalue_tag": "{\\"a\\":1}", "app": 1201},
                                {"id": 1303, "businesskey": "i3_test_other", "businessvalue": "x", "app": 1202}],
             "bos_sysparameter": [{"appid": "1XL6VIDTDRXN", "orgid": 100001, "paramkey": "evaluationjobisctr", "paramvalue": "true"}]}
            """));
        IDevParamConfigService service = IDevParamConfigService.getInstance();
        assertEquals("true", service.queryBusinessValueByBusinessKey("i3_test_enable"));
        assertEquals("{\"a\":1}", service.queryLargeBusinessValueByBusinessKey("i3_test_big"));
        // An unknown key gives an empty string, not null.
        assertEquals("", service.queryBusinessValueByBusinessKey("i3_test_missing"));
        // the cached object answers until the cache is refreshed, even after the row changes
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hpfs_devconfig");
        // Loading row 1301 and saving businessvalue as false changes only the stored row; a fresh
        // getInstance still answers true.
        DynamicObject stored = helper.loadSingle(1301L);
        stored.set("businessvalue", "false");
        helper.save(new DynamicObject[]{stored});
        assertEquals("true", IDevParamConfigService.getInstance().queryBusinessValueByBusinessKey("i3_test_enable"));
        // Rows 1301 and 1302 belong to app 1201 (number hpfs) and 1303 belongs to hom, so two keys
        // come back; they are sorted because the listing order is not asserted.
        List<String> keys = Arrays.stream(service.listDevParamConfigByAppNumber("businesskey", "hpfs"))
                .map(row -> row.getString("businesskey")).sorted().collect(Collectors.toList());
        assertEquals(List.of("i3_test_big", "i3_test_enable"), keys);
        // The stored paramvalue is the string "true", yet getAppParam returns Boolean.TRUE, so the
        // value comes back typed as a boolean.
        assertEquals(Boolean.TRUE, service.getAppParam("1XL6VIDTDRXN", 100001L, "evaluationjobisctr"));
    }
}
