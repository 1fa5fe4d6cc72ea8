/*
 * Checks the upgrade hook when no licence certificate exists. It records a refused count check,
 * returns a warning result, and still writes one signed hpfs_licensedetail per qualifying person.
 */
package kd.hr.hpfs.business.application.service.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import standin.Host;
import standin.Recorder;
import standin.Store;

class HPLicenseCertUpgradeServiceHelperTest {

    @Test
    void logsTheRefusedCountCheckAndWritesOneDetailPerQualifyingPerson() {
        Store.reset();
        JSONObject data = LicenceData.base();
        // not in business status 1: left out
        data.getJSONArray("hrpi_empposorgrel").add(JSON.parseObject("{\"id\": 5006, \"employee\": 1003, \"person\": 202,"
                + " \"postype\": 1010, \"isprimary\": true, \"iscurrentversion\": true, \"businessstatus\": \"2\"}"));
        Host.seed(data);

        // The version, type, application and script name are passed to the hook as plain strings.
        UpgradeResult result = new HPLicenseCertUpgradeServiceHelper().afterExecuteSqlWithResult("1.0", "1", "hr", "init.sql");

        assertEquals("warning", result.getEl());
        assertEquals("end init license detail", result.getLog());
        // The first "licence" entry holds the count check's outcome.
        Map<?, ?> check = (Map<?, ?>) Recorder.of("licence").get(0);
        assertEquals(List.of("false", "verifyCertCount"), List.of(check.get("success"), check.get("check")));
        assertEquals("no licence certificate for 0QO140ANVBBZ: 3 hrpi_empposorgrel rows, 0 licensed", check.get("message"));
        DynamicObject[] details = new HRBaseServiceHelper("hpfs_licensedetail").query("person,sign", new QFilter[0], "person");
        // Ordered by person, as the query requests.
        assertEquals(List.of(201L, 202L, 204L), Arrays.stream(details).map(d -> d.getLong("person")).collect(Collectors.toList()));
        // Every detail has a non-empty sign, and the three signs differ.
        assertEquals(3, Arrays.stream(details).map(d -> d.getString("sign")).filter(s -> !s.isEmpty()).distinct().count());
    }
}
