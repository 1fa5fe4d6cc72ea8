/*
 * Checks the licence application service. It counts details, syncs them by global person or by
 * employee, validates employees, shows the notice form and refreshes signs. seed() swaps the base
 * data's hpfs_licensedetail rows for the given JSON; signs() maps person to sign; changes()
 * renders the store journal as "op person" in write order.
 */
package kd.hr.hpfs.business.application.service.cert.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.application.service.cert.ILicenseCertApplicationService;
import kd.hr.hpfs.business.application.service.cert.LicenceData;
import standin.FormView;
import standin.Host;
import standin.Recorder;
import standin.Store;

class LicenseCertApplicationServiceImplTest {

    /**
     * The refusal text expected for employee 1001 of person 101.
     */
    private static final String REFUSED_1001 = "Li Lei（E001）许可校验异常，无法发起Transfer，请联系系统管理员确认许可信息。";

    private final ILicenseCertApplicationService service = ILicenseCertApplicationService.getInstance();

    private static void seed(String details) {
        Store.reset();
        JSONObject data = LicenceData.base();
        data.put("hpfs_licensedetail", JSON.parseArray(details));
        Host.seed(data);
    }

    private static Map<Long, String> signs() {
        DynamicObject[] rows = new HRBaseServiceHelper("hpfs_licensedetail").query("person,sign", new QFilter[0]);
        // toMap throws on a duplicate person, so each call also asserts at most one detail per
        // person.
        return Arrays.stream(rows).collect(Collectors.toMap(d -> d.getLong("person"), d -> d.getString("sign")));
    }

    private static List<String> changes() {
        return Store.journal().stream().map(c -> c.get("op") + " " + ((Map<?, ?>) c.get("row")).get("person"))
                .collect(Collectors.toList());
    }

    @Test
    void syncKeepsOneSignedDetailPerQualifyingGlobalPerson() {
        seed("[{\"id\": 7001, \"person\": 101, \"sign\": \"old\"}, {\"id\": 7003, \"person\": 103, \"sign\": \"old\"}]");
        // Counts the two seeded details.
        assertEquals(2, service.countLicenseCert());

        service.syncGlobalPersonLicenseCert(Set.of(101L, 102L, 103L));

        // 103 has no qualifying relation: its row goes; 101's row is re-signed, 102 gets a new one
        assertEquals(List.of("delete 103", "update 101", "insert 102"), changes());
        // The kept row's sign is recomputed, replacing "old".
        assertNotEquals("old", signs().get(101L));

        // Clearing the journal leaves only the next call's writes.
        Store.clearJournal();
        // Employee 1001 belongs to person 101, whose existing row is updated once.
        service.syncEmployeeLicenseCert(Set.of(1001L));
        assertEquals(List.of("update 101"), changes());
    }

    @Test
    void everyEmployeeIsRefusedWithItsOwnResult() {
        seed("[{\"id\": 7001, \"person\": 101, \"sign\": \"s\"}, {\"id\": 7003, \"person\": 103, \"sign\": \"s\"}]");
        service.syncGlobalPersonLicenseCert(Set.of(101L));

        Map<Long, Map<String, Object>> result = service.validateEmployeeLicenseSign(Set.of(1001L, 1002L, 1004L, 1999L));

        // 1004 has a detail but no qualifying relation, 1999 no employee row
        assertEquals(Set.of(1001L, 1002L), result.keySet());
        assertEquals(Map.of("id", 1001L, "name", "Li Lei", "number", "E001", "status", false), result.get(1001L));
        // 1002 shares person 101, so it carries that person's name and number.
        assertEquals(Map.of("id", 1002L, "name", "Li Lei", "number", "E001", "status", false), result.get(1002L));
    }

    @Test
    void licenseValidateShowsTheNoticeForm() {
        seed("[{\"id\": 7001, \"person\": 101, \"sign\": \"s\"}]");

        assertFalse(service.licenseValidate(new FormView(), 1001L, "Transfer", null));
        // An empty custom message behaves like null: 1004's default notice is shown.
        assertFalse(service.licenseValidate(new FormView(), 1004L, "Transfer", ""));
        assertFalse(service.licenseValidate(new FormView(), 1001L, "Transfer", "Ask HR"));
        service.licenseValidateResultShow(new FormView(), "Licence refused");

        List<Object> messages = Recorder.of("form").stream()
                .map(f -> ((Map<?, ?>) ((Map<?, ?>) f).get("customParams")).get("message")).collect(Collectors.toList());
        assertEquals(List.of(REFUSED_1001, "未检查到许可人员。", "Ask HR", "Licence refused"), messages);
        Map<?, ?> form = (Map<?, ?>) Recorder.of("form").get(0);
        // The first form's customParams also carry noticetype "encode".
        assertEquals("encode", ((Map<?, ?>) form.get("customParams")).get("noticetype"));
        // Builds the same parameters as JSON text without showing a form.
        JSONObject parameter = JSON.parseObject(service.getLicenseShowParameter(1001L, "Transfer", null));
        assertEquals(REFUSED_1001, parameter.getJSONObject("customParams").getString("message"));
    }

    @Test
    void refreshResignsOnlyDetailsWithAQualifyingRelation() {
        // Person 109 has no qualifying relation, so 7009 is left as is.
        seed("[{\"id\": 7001, \"person\": 101, \"sign\": \"old\"}, {\"id\": 7009, \"person\": 109, \"sign\": \"old\"}]");
        DynamicObject[] details = new HRBaseServiceHelper("hpfs_licensedetail")
                .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", List.of(7001L, 7009L))});

        service.refreshLicenseDetailSign(details);

        Map<Long, String> signs = signs();
        assertNotEquals("old", signs.get(101L));
        assertEquals("old", signs.get(109L));
        // Refresh only updates rows; it neither inserts nor deletes.
        assertTrue(Store.journal().stream().allMatch(c -> "update".equals(c.get("op"))));
    }
}
