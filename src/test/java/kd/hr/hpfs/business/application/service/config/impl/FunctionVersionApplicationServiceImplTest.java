/*
 * Checks how function-version configs give target pages and effective versions, using only configs
 * marked effective. An entity whose config is not effective falls back to itself as the page and
 * to version "0". A blank entity name gives null. The batch lookup returns one entry per requested
 * entity, and an empty map for an empty list.
 */
package kd.hr.hpfs.business.application.service.config.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.hr.hpfs.business.application.service.config.IFunctionVersionApplicationService;
import standin.Host;
import standin.Store;

class FunctionVersionApplicationServiceImplTest {

    @Test
    void a17PagesAndVersionsFromEffectiveConfigsOnly() {
        Store.reset();
        Host.seed(JSON.parseObject("""
            {"hpfs_functionversion": [
              {"id": 1401, "entityobject": "hom_onbrdinfo", "version": "2", "effective": true,
               "entryentity": [{"functioncode": "f1", "layoutentity": "hom_onbrdbilltpl"}, {"functioncode": "f2"}]},
              {"id": 1402, "entityobject": "hdm_transferapply", "version": "3", "effective": false,
               "entryentity": [{"functioncode": "f1", "layoutentity": "hom_onbrdbilltpl"}]},
              {"id": 1403, "entityobject": "htm_quitapply", "version": "1", "effective": true}]}
            """));
        IFunctionVersionApplicationService service = IFunctionVersionApplicationService.getInstance();
        assertEquals("2", service.getFunctionVersionCtrConfig("hom_onbrdinfo").getString("version"));
        assertEquals("hom_onbrdbilltpl", service.getTargetPage("hom_onbrdinfo", "f1"));
        // Config 1402 maps f1 to a layout but is not effective, so the entity name itself comes
        // back.
        assertEquals("hdm_transferapply", service.getTargetPage("hdm_transferapply", "f1"));
        // With a default page supplied, a matched function code still wins; f9 has no entry, so
        // the default hdm_regbasebill is returned.
        assertEquals("hom_onbrdbilltpl", service.getTargetPage("hom_onbrdinfo", "hdm_regbasebill", "f1"));
        assertEquals("hdm_regbasebill", service.getTargetPage("hom_onbrdinfo", "hdm_regbasebill", "f9"));
        assertEquals("2", service.getCurrentEffectVersion("hom_onbrdinfo"));
        assertEquals("0", service.getCurrentEffectVersion("hdm_transferapply"));
        assertNull(service.getCurrentEffectVersion(""));
        // htm_quitapply has no function entries but is effective, so its version 1 is still
        // reported.
        assertEquals(Map.of("hom_onbrdinfo", "2", "hdm_transferapply", "0", "htm_quitapply", "1"),
                service.batchGetCurrentEffectVersion(List.of("hom_onbrdinfo", "hdm_transferapply", "htm_quitapply")));
        assertEquals(Map.of(), service.batchGetCurrentEffectVersion(List.of()));
    }
}
