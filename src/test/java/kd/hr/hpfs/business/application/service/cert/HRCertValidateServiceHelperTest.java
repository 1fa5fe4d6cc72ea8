/*
 * Checks the licence message, validation and notice-form helpers against base data with details
 * for persons 101 and 102.
 */
package kd.hr.hpfs.business.application.service.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.FormView;
import standin.Host;
import standin.Recorder;
import standin.Store;

class HRCertValidateServiceHelperTest {

    @Test
    void refusesEveryLicensedEmployeeAndShowsTheNotice() {
        Store.reset();
        JSONObject data = LicenceData.base();
        data.put("hpfs_licensedetail", JSON.parseArray("[{\"id\": 7001, \"person\": 101, \"sign\": \"s\"},"
                + " {\"id\": 7002, \"person\": 102, \"sign\": \"s\"}]"));
        Host.seed(data);

        // Employee 1003 belongs to person 102, who has a detail, so the refusal names the
        // employee, number and operation.
        assertEquals("Han Mei（E002）许可校验异常，无法发起Transfer，请联系系统管理员确认许可信息。",
                HRCertValidateServiceHelper.getLicenseMsg(1003L, "Transfer"));
        // Employee 1004's person has no detail, giving the no-licensed-person notice.
        assertEquals("未检查到许可人员。", HRCertValidateServiceHelper.getLicenseMsg(1004L, "Transfer"));

        // With a null custom message the default refusal text is shown; with one, that message
        // replaces it.
        assertFalse(HRCertValidateServiceHelper.validateLicense(new FormView(), 1001L, "Transfer", null));
        assertFalse(HRCertValidateServiceHelper.validateLicense(new FormView(), 1004L, "Transfer", "Ask HR"));
        HRCertValidateServiceHelper.licenseValidateResultShow(new FormView(), "Licence refused");
        // Each shown form is recorded, in call order, with its message under customParams.
        List<Object> messages = Recorder.of("form").stream()
                .map(f -> ((Map<?, ?>) ((Map<?, ?>) f).get("customParams")).get("message")).collect(Collectors.toList());
        assertEquals(List.of("Li Lei（E001）许可校验异常，无法发起Transfer，请联系系统管理员确认许可信息。", "Ask HR",
                "Licence refused"), messages);
    }
}
