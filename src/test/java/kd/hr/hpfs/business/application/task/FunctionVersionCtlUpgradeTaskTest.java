/*
 * Runs FunctionVersionCtlUpgradeTask on seeded function-version rows. When relation data exists,
 * the rows for hom_onbrdinfo and htm_quitapply are switched off while hpfs_chgrecord stays on, and
 * the task disables its own job and schedule. With no such data it writes nothing and records no
 * events.
 */
package kd.hr.hpfs.business.application.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import standin.Host;
import standin.Recorder;
import standin.Store;

class FunctionVersionCtlUpgradeTaskTest {

    /**
     * The schedule names FVJOB as its header job, not in an entry list, and all three
     * function-version rows start effective.
     */
    private static final String BASE = "\"sch_job\": [{\"id\": \"FVJOB\", \"enable\": \"1\", \"taskclassname\": "
            + "\"kd.hr.hpfs.business.application.task.FunctionVersionCtlUpgradeTask\"}],"
            + "\"sch_schedule\": [{\"id\": \"FVSCH\", \"job\": \"FVJOB\", \"enable\": \"1\"}],"
            + "\"hpfs_functionversion\": [{\"id\": 1, \"entityobject\": \"hom_onbrdinfo\", \"effective\": true},"
            + "{\"id\": 2, \"entityobject\": \"htm_quitapply\", \"effective\": true},"
            + "{\"id\": 3, \"entityobject\": \"hpfs_chgrecord\", \"effective\": true}]";

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /**
     * Maps every hpfs_functionversion id to its effective flag. Comparing the whole table also
     * catches changes to rows that should stay untouched.
     */
    private static Map<Long, Boolean> effective() {
        Map<Long, Boolean> map = new HashMap<>();
        java.util.Arrays.stream(new HRBaseServiceHelper("hpfs_functionversion").query("id,effective", new QFilter[0]))
                .forEach(row -> map.put(row.getLong("id"), row.getBoolean("effective")));
        return map;
    }

    /**
     * Reads the enable flag of one row by id. queryOne must find the row, and the ids used all
     * come from BASE.
     */
    private static String enable(String entity, String id) {
        return new HRBaseServiceHelper(entity).queryOne("enable", new QFilter[]{new QFilter("id", "=", id)}).getString("enable");
    }

    @Test
    void switchesOffTheListedEntitiesAndDisablesItsJobOnceDataExists() {
        Host.seed(JSON.parseObject("{" + BASE + ", \"hrpi_empposorgrel\": [{\"id\": 501}]}"));
        new FunctionVersionCtlUpgradeTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(Map.of(1L, false, 2L, false, 3L, true), effective());
        assertEquals("0", enable("sch_job", "FVJOB"));
        assertEquals("0", enable("sch_schedule", "FVSCH"));
    }

    @Test
    void withoutChangeRecordsOrRelationsNothingChanges() {
        Host.seed(JSON.parseObject("{" + BASE + "}"));
        new FunctionVersionCtlUpgradeTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(Map.of(1L, true, 2L, true, 3L, true), effective());
        // An empty journal shows that no row was saved, so the job and schedule also stay enabled.
        assertTrue(Store.journal().isEmpty());
        assertEquals(List.of(), Recorder.events());
    }
}
