/*
 * Dispatches seeded schedules through ScheduleExecutor and reads what reached dispatchJob from
 * Recorder. Jobs name their app by number, which is checked against bos_devportal_bizapp. A job
 * with an empty app id is dispatched under bos, and a job whose app has no bizapp row is dropped.
 * Each test seeds afresh, so dispatch records never carry over between tests.
 */
package kd.hr.hpfs.business.application.service.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import standin.Host;
import standin.Recorder;
import standin.Store;

class ScheduleExecutorTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Host.seed(JSON.parseObject("{\"bos_devportal_bizapp\": [{\"id\": 9004, \"number\": \"hpfs\"}, {\"id\": 9005, \"number\": \"hrmp\"}],"
                + "\"sch_job\": [{\"id\": \"101\", \"appid\": \"hpfs\"}, {\"id\": \"102\", \"appid\": \"hrx\"},"
                + "{\"id\": \"103\", \"appid\": \"\"}, {\"id\": \"104\", \"appid\": \"hrmp\", \"routemode\": \"FIXED\"}],"
                + "\"sch_schedule\": [{\"id\": \"SCH1\", \"number\": \"s1\", \"job\": \"103\", \"sfailnotify\": true},"
                + "{\"id\": \"SCH2\", \"number\": \"s2\", \"entryentity\": [{\"jobnumber\": \"101\"}, {\"jobnumber\": \"102\"}]},"
                + "{\"id\": \"SCH3\", \"number\": \"s3\", \"entryentity\": [{\"jobnumber\": \"104\"}]}]}"));
    }

    /**
     * Collects one field from each recorded dispatch, in order. String.valueOf turns a missing
     * field into the text null instead of failing.
     */
    private static List<String> dispatched(String field) {
        return Recorder.of("dispatchJob").stream().map(d -> String.valueOf(((Map<?, ?>) d).get(field)))
                .collect(Collectors.toList());
    }

    @Test
    void dispatchesTheHeaderJobOnceUnderTheScheduleLock() {
        ScheduleExecutor.dispatch("SCH1");
        // The repeated call must add nothing, because only one dispatch of job 103 is expected.
        ScheduleExecutor.dispatch("SCH1");
        assertEquals(List.of("103"), dispatched("jobId"));
        assertEquals(List.of("bos"), dispatched("appId"));
        assertEquals(List.of("SCH1"), dispatched("scheduleId"));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) ((Map<?, ?>) Recorder.of("dispatchJob").get(0)).get("msgInfo")).get("failNotify"));
    }

    @Test
    void aOneJobScheduleIsSeenAsScheduled() {
        ScheduleExecutor.dispatch("SCH3");
        ScheduleExecutor.dispatch("SCH3");
        // Job 104 sits in the schedule's entry list and has routemode FIXED. It is still
        // dispatched only once across two calls.
        assertEquals(List.of("104"), dispatched("jobId"));
        // a FIXED route mode takes a new group number
        assertNotEquals("0", dispatched("groupId").get(0));
    }

    @Test
    void entryJobsOfUnknownAppsAreDroppedAndAMissingScheduleThrows() {
        ScheduleExecutor.dispatch("SCH2");
        // Job 102 names app hrx, which has no bizapp row, so only job 101 goes out. NOPE has no
        // schedule row at all.
        assertEquals(List.of("101"), dispatched("jobId"));
        assertThrows(RuntimeException.class, () -> ScheduleExecutor.dispatch("NOPE"));
    }
}
