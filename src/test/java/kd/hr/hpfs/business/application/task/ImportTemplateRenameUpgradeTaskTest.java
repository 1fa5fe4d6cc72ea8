/*
 * Runs ImportTemplateRenameUpgradeTask on seeded import templates and field show names. It writes
 * missing show names, keeps existing ones, and adds nothing on a second run. It disables one job
 * and one schedule by fixed id whether or not templates exist.
 */
package kd.hr.hpfs.business.application.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import standin.Host;
import standin.Recorder;
import standin.Store;

class ImportTemplateRenameUpgradeTaskTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /**
     * Builds one template tree row marked for import, using the name as both field name and entity
     * description.
     */
    private static String row(String name, String number, String imptAttr) {
        return "{\"fieldname\": \"" + name + "\", \"fieldnumber\": \"" + number + "\", \"entitydescription\": \"" + name
                + "\", \"imptattr\": \"" + imptAttr + "\", \"isimport\": true}";
    }

    /**
     * Flattens every show name to reltplid|relfieldnumber|number=name in a sorted set, so the
     * comparison ignores row order and ids.
     */
    private static Set<String> showNames() {
        Set<String> names = new TreeSet<>();
        java.util.Arrays.stream(new HRBaseServiceHelper("hies_fieldshowname").query("number,name,relfieldnumber,reltplid", new QFilter[0]))
                .forEach(r -> names.add(r.getLong("reltplid") + "|" + r.getString("relfieldnumber") + "|"
                        + r.getString("number") + "=" + r.getString("name")));
        return names;
    }

    @Test
    void writesMissingShowNamesOfInheritingTemplatesOnceAndDisablesTheFixedJob() {
        // Template 701 holds phone, email, department and manager rows, plus a row named Own that
        // reuses the phone number without imptattr. Template 702 belongs to another entity. Show
        // name 801 already exists for the department number attribute.
        Host.seed(JSON.parseObject("{\"bos_devportal_bizapp\": [{\"id\": 9003, \"number\": \"hom\"}, {\"id\": 9002, \"number\": \"hdm\"}],"
                + "\"sch_job\": [{\"id\": \"5NMWZT4VRSXT\", \"enable\": \"1\"}],"
                + "\"sch_schedule\": [{\"id\": \"5NMX93/D3=DV\", \"enable\": \"1\"}],"
                + "\"hies_diaetplconf\": [{\"id\": 701, \"entity\": \"hom_onbrdimptpl\", \"tpltreeentryentity\": ["
                + row("Phone", "phone", "") + "," + row("Email", "email", "") + "," + row("Department", "department", "number") + ","
                + row("Manager", "manager", "name") + ", {\"fieldname\": \"Own\", \"fieldnumber\": \"phone\", \"entitydescription\": \"Phone\", \"isimport\": true}]},"
                + "{\"id\": 702, \"entity\": \"hdm_regimptpl\", \"tpltreeentryentity\": [" + row("Phone", "phone", "") + "]}],"
                + "\"hies_fieldshowname\": [{\"id\": 801, \"number\": \"number\", \"name\": \"Old\", \"relfieldnumber\": \"department\", \"reltplid\": 701}]}"));
        new ImportTemplateRenameUpgradeTask().execute(RequestContext.get(), new HashMap<>());
        // Department keeps its existing Old name and gains a name entry, and phone and manager
        // gain one each. Email and template 702 get none.
        Set<String> expected = Set.of("701|department|number=Old", "701|phone|phone=Mobile phone",
                "701|department|name=Hiring departmentName", "701|manager|name=Line managerName");
        assertEquals(new TreeSet<>(expected), showNames());
        assertEquals(2, Recorder.of("disableJob").size() + Recorder.of("disableSchedule").size());
        assertEquals("0", new HRBaseServiceHelper("sch_job").queryOne("enable",
                new QFilter[]{new QFilter("id", "=", "5NMWZT4VRSXT")}).getString("enable"));

        // A second run must leave exactly the same set, so nothing is written twice.
        new ImportTemplateRenameUpgradeTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(new TreeSet<>(expected), showNames());
    }

    @Test
    void withoutTemplatesItOnlyDisables() {
        // Nothing is seeded here, so no job or schedule rows exist. The disable calls are still
        // recorded with the fixed ids.
        new ImportTemplateRenameUpgradeTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(Set.of(), showNames());
        assertEquals("5NMWZT4VRSXT", ((java.util.Map<?, ?>) Recorder.of("disableJob").get(0)).get("id"));
        assertEquals("5NMX93/D3=DV", ((java.util.Map<?, ?>) Recorder.of("disableSchedule").get(0)).get("id"));
    }
}
