/*
 * Runs a sample subclass of AbstractUpgradeBoidTask against seeded versioned admin orgs and
 * positions. The task first fills each bill's boid fields from the version ids it holds.
 * upgradeVid then replaces each version id with the version in force on the bill's effectdate.
 * Afterwards the job naming the task class, and the schedule that lists that job, are switched
 * off. A second test seeds more than a thousand bills to check that every one of them is updated.
 */
package kd.hr.hpfs.business.application.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import standin.Host;
import standin.Store;

class AbstractUpgradeBoidTaskTest {

    /** What another module writes: its bill, fields, and a vid step built from the base class's helpers. */
    static class SampleBoidTask extends AbstractUpgradeBoidTask {
        @Override
        public String getBillEntity() {
            return "sample_boidbill";
        }

        @Override
        public String getBillFiledStr() {
            // Field string loaded for each bill. It lists both the version field and its bo field,
            // at header and entry level, so upgradeVid can read positionbo and write position on
            // the same rows.
            return "id,effectdate,adminorg,adminorgbo,entryentity.position,entryentity.positionbo";
        }

        @Override
        public List<String> getFieldList() {
            return List.of("adminorg");
        }

        @Override
        public Map<String, List<String>> getEntryFieldListMap() {
            return Map.of("entryentity", List.of("position"));
        }

        @Override
        public DynamicObject[] upgradeVid(DynamicObject[] bills) {
            // Gathers the distinct admin org boids of all bills first, so the versions are fetched
            // in one call and not once per bill.
            Set<Long> orgBoids = Arrays.stream(bills).map(b -> b.getLong("adminorgbo")).collect(Collectors.toSet());
            Map<Long, List<DynamicObject>> orgs = getAdminorgMapByIdSet(orgBoids);
            Set<Long> posBoids = Arrays.stream(bills).flatMap(b -> b.getDynamicObjectCollection("entryentity").stream())
                    .map(e -> e.getLong("positionbo")).collect(Collectors.toSet());
            Map<Long, List<DynamicObject>> positions = getPositionMapByIdSet(posBoids);
            for (DynamicObject bill : bills) {
                // A bill with effectdate 2024-06-15 and boid 10 gets version 11, because 11's bsed
                // to bsled range covers that date.
                bill.set("adminorg", getVidByBoid(bill.getLong("adminorgbo"), bill.getDate("effectdate"), orgs));
                bill.getDynamicObjectCollection("entryentity").forEach(e -> e.set("position",
                        getVidByBoid(e.getLong("positionbo"), bill.getDate("effectdate"), positions)));
            }
            return bills;
        }
    }

    /**
     * Admin org boid 10 has a current row 10 without dates, version 11 for 2024, version 12 from
     * 2025, and version 13 for 2020 to 2023 with datastatus 0. The job's taskclassname names
     * SampleBoidTask, and this job and BOSCH are the rows expected to be disabled.
     */
    static final String VERSIONS = "\"haos_adminorghrf7\": ["
            + "{\"id\": 10, \"boid\": 10, \"datastatus\": \"1\", \"iscurrentversion\": true},"
            + "{\"id\": 11, \"boid\": 10, \"bsed\": \"2024-01-01\", \"bsled\": \"2024-12-31\", \"datastatus\": \"1\", \"iscurrentversion\": false},"
            + "{\"id\": 12, \"boid\": 10, \"bsed\": \"2025-01-01\", \"bsled\": \"2999-12-31\", \"datastatus\": \"1\", \"iscurrentversion\": false},"
            + "{\"id\": 13, \"boid\": 10, \"bsed\": \"2020-01-01\", \"bsled\": \"2023-12-31\", \"datastatus\": \"0\", \"iscurrentversion\": false}],"
            + "\"hbpm_positionhrf7\": [{\"id\": 21, \"boid\": 20, \"bsed\": \"2024-01-01\", \"bsled\": \"2024-12-31\", \"datastatus\": \"1\"}],"
            + "\"sch_job\": [{\"id\": \"BOJOB\", \"enable\": \"1\", \"taskclassname\": "
            + "\"kd.hr.hpfs.business.application.task.AbstractUpgradeBoidTaskTest$SampleBoidTask\"}],"
            + "\"sch_schedule\": [{\"id\": \"BOSCH\", \"entryentity\": [{\"jobnumber\": \"BOJOB\"}], \"enable\": \"1\"}]";

    @BeforeEach
    void reset() {
        Store.reset();
    }

    private static DynamicObject bill(long id) {
        // Reloads the stored bill, so assertions see what the task saved and not the objects it
        // worked on.
        return new HRBaseServiceHelper("sample_boidbill").loadOne(id);
    }

    @Test
    void fillsBoidsThenVersionsInForceAndDisablesItsTask() {
        Host.seed(JSON.parseObject("{" + VERSIONS + ", \"sample_boidbill\": ["
                + "{\"id\": 1, \"effectdate\": \"2024-06-15\", \"adminorg\": 12, \"entryentity\": [{\"position\": 21}]},"
                + "{\"id\": 2, \"effectdate\": \"2023-06-01\", \"adminorg\": 11}]}"));
        new SampleBoidTask().execute(RequestContext.get(), new HashMap<>());
        // Bill 1 was seeded with version 12. Its boid becomes 10, and for 2024-06-15 its version
        // moves back to 11.
        assertEquals(10L, bill(1).getLong("adminorgbo"));
        assertEquals(11L, bill(1).getLong("adminorg"));
        assertEquals(20L, bill(1).getLong("entryentity.positionbo"));
        assertEquals(21L, bill(1).getLong("entryentity.position"));
        // 2023: only 13 covers it and 13 is not effecting, so the boid itself
        assertEquals(10L, bill(2).getLong("adminorg"));
        // Disabling writes enable 0 on the job and also on the schedule that lists the job in its
        // entries.
        assertEquals("0", new HRBaseServiceHelper("sch_job").queryOne("enable",
                new QFilter[]{new QFilter("id", "=", "BOJOB")}).getString("enable"));
        assertEquals("0", new HRBaseServiceHelper("sch_schedule").queryOne("enable",
                new QFilter[]{new QFilter("id", "=", "BOSCH")}).getString("enable"));
    }

    @Test
    void moreThanAThousandBillsAreDoneInPages() {
        JSONObject data = JSON.parseObject("{" + VERSIONS + "}");
        JSONArray bills = new JSONArray();
        for (int i = 1; i <= 1001; i++) {
            // Every bill starts on version 11 with effectdate 2025-03-01, so each must end on
            // version 12 with boid 10. 1001 is one past a thousand, so rows beyond the first
            // thousand are counted too.
            bills.add(JSON.parseObject("{\"id\": " + i + ", \"effectdate\": \"2025-03-01\", \"adminorg\": 11}"));
        }
        data.put("sample_boidbill", bills);
        Host.seed(data);
        new SampleBoidTask().execute(RequestContext.get(), new HashMap<>());
        DynamicObject[] done = new HRBaseServiceHelper("sample_boidbill").query("adminorg",
                new QFilter[]{new QFilter("adminorg", "=", 12L), new QFilter("adminorgbo", "=", 10L)});
        assertEquals(1001, done.length);
    }
}
