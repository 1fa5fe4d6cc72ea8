/*
 * Checks that the OCR licence-group check returns false when the licence is refused, and that
 * exactly one checkCVPLicense call, with licensed false, is recorded under licence.
 */
package kd.hr.hpfs.business.application.service.ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import standin.Host;
import standin.Recorder;
import standin.Store;

class HROcrValidateServiceHelperTest {

    @Test
    void returnsTheRefusedOcrLicence() {
        Store.reset();
        Host.seed(JSON.parseObject("{}"));

        assertFalse(HROcrValidateServiceHelper.checkOcrLicenseGroup());
        assertEquals(List.of(Map.of("check", "checkCVPLicense", "licensed", false)), Recorder.of("licence"));
    }
}
