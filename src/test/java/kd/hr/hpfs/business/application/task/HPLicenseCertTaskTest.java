/*
 * Runs HPLicenseCertTask on licence data from LicenceData.base(). When countLicenseCert finds
 * qualifying relations, the task stops after a getTotalCount check and saves nothing. When all
 * relations are deleted, it syncs global persons in pages and logs each page to System.err.
 */
package kd.hr.hpfs.business.application.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.hr.hpfs.business.application.service.cert.ILicenseCertApplicationService;
import kd.hr.hpfs.business.application.service.cert.LicenceData;
import standin.Host;
import standin.Recorder;
import standin.Store;

class HPLicenseCertTaskTest {

    @Test
    void stopsAtTheRefusedHeadcountWhenAQualifyingRelationExists() {
        Store.reset();
        Host.seed(LicenceData.base());
        // The base data counts two qualifying relations, which sends the task down the refusal
        // path.
        assertEquals(2, ILicenseCertApplicationService.getInstance().countLicenseCert());

        new HPLicenseCertTask().execute(RequestContext.get(), new HashMap<>());

        // Exactly one licence check is recorded, for app 517 with a total count of 0.
        assertEquals(List.of(Map.of("check", "getTotalCount", "appId", "517", "totalCount", 0)), Recorder.of("licence"));
        // past the check the sync would have written a detail for global persons 101 and 102
        assertTrue(Store.journal().isEmpty());
    }

    @Test
    void withNoQualifyingRelationPagesThroughAllGlobalPersons() {
        Store.reset();
        JSONObject data = LicenceData.base();
        // Marking every relation deleted brings the count to zero, which sends the task down the
        // paging path.
        data.getJSONArray("hrpi_empposorgrel").forEach(rel -> ((JSONObject) rel).put("isdeleted", true));
        JSONArray persons = new JSONArray();
        // Ids 104 to 2102 add 1999 persons to those already in the base data.
        for (int i = 104; i <= 2102; i++) {
            persons.add(JSON.parseObject("{\"id\": " + i + ", \"number\": \"P" + i + "\"}"));
        }
        data.getJSONArray("hrpi_globalperson").addAll(persons);
        data.put("hpfs_licensedetail", JSON.parseArray("[{\"id\": 7001, \"person\": 101, \"sign\": \"stale\"}]"));
        Host.seed(data);
        assertEquals(0, ILicenseCertApplicationService.getInstance().countLicenseCert());

        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // The task logs to System.err, so the stream is swapped for a buffer. It is restored in
        // finally so that a failing run does not leave later tests writing into the buffer.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            new HPLicenseCertTask().execute(RequestContext.get(), new HashMap<>());
        } finally {
            System.setErr(err);
        }

        // 2002 global persons: one page of 2000, then one of 2 (ids 2101, 2102)
        String text = log.toString(StandardCharsets.UTF_8);
        // Splitting on the marker yields one more piece than it has occurrences, so two pages give
        // three pieces.
        assertEquals(2, text.split("start to syncGlobalPersonLicenseCert").length - 1);
        assertTrue(text.contains("globalPersonIds|[2101, 2102]"));
        assertTrue(text.contains("HPLicenseCertTask#execute_end"));
        // no person qualifies, so the sync keeps even the stale detail
        assertTrue(Store.journal().isEmpty());
    }
}
