/*
 * Checks handleEmpJobRel, which takes loaded transfer bills under billData and returns their
 * affected change records under affRecordData with the job-relation rows rewritten. Bill 604's
 * employee has an open job relation, so its record gets one row ending that relation and one
 * opening a new relation; bill 605's employee has none, so its record gets a single opening row.
 * The seed also turns the evaluationjobisctr parameter on for the first bill's org only, and maps
 * an attachment panel through the action's field mapping.
 */
package kd.hr.hpfs.business.domain.perchg.jobpostchg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import standin.Host;
import standin.Store;

class JobPostChgSupportTest {

    @Test
    void closesOldJobRecordAndAddsNewOne() {
        Store.reset();
        // fastjson accepts the single-quoted keys and strings used in this seed.
        Host.seed(JSON.parseObject("{"
                + "'hrpi_employee':[{'id':5000000001},{'id':5000000002}],'hrpi_assignment':[{'id':1601}],"
                + "'hbjm_job':[{'id':1801}],'haos_adminorghrf7':[{'id':1901}],'hbpm_positionhrf7':[{'id':1951}],"
                + "'bos_org':[{'id':2001},{'id':2002}],"
                + "'bos_sysparameter':[{'appid':'1XL6VIDTDRXN','orgid':2001,'paramkey':'evaluationjobisctr','paramvalue':'true'}],"
                + "'hrpi_empjobrel':[{'id':1701,'employee':5000000001,'assignment':1601,'startdate':'2020-01-01','enddate':'2999-12-31','orgrelseq':1}],"
                + "'hpfs_personfield':[{'id':1105,'number':'attachmentpanelap'}],"
                + "'hpfs_filemapmanager':[{'id':503,'entryentity':[{'targetentity':'hrpi_empjobrel','subentryentity':["
                + "{'sourcefieldtag':'panel_b','targetfieldnew':1105,'writepersoninfo':true}]}]}],"
                + "'hpfs_chgaction':[{'id':403,'filemapping':503}],"
                + "'hpfs_chgrecord':[{'id':905,'paramentry':[{'paramchgentity':'hrpi_empjobrel','paramchgmode':'0'}]},{'id':906}],"
                + "'hdm_transferapply':["
                + "{'id':604,'affrecord':905,'affaction':403,'org':2001,'b_effectivedate':'2024-05-01','bb_em_tid':5000000001,"
                + "'bb_a_tid':1601,'ba_po_job':1801,'ba_po_adminorgbo':1901,'ba_po_positionbo':1951},"
                + "{'id':605,'affrecord':906,'affaction':403,'org':2002,'b_effectivedate':'2024-06-01','bb_em_tid':5000000002,"
                + "'ba_a_tid':1602,'ba_po_positionbo':1951}]}"));
        Map<String, Object> params = new HashMap<>();
        // Both bills are loaded in one call and handled together; the returned records are matched
        // back by id below, so their order does not matter.
        params.put("billData", new HRBaseServiceHelper("hdm_transferapply").loadDynamicObjectArray(new Object[]{604L, 605L}));
        Map<String, Object> result = JobPostChgSupport.getInstance().handleEmpJobRel(params);

        Map<Long, DynamicObject> records = new HashMap<>();
        for (DynamicObject record : (DynamicObject[]) result.get("affRecordData")) {
            records.put(record.getLong("id"), record);
        }
        DynamicObjectCollection rows = records.get(905L).getDynamicObjectCollection("paramentry");
        // the stale job-record row is replaced by "1" (old record ended) and "0" (new record)
        assertEquals(2, rows.size());
        assertEquals("1", rows.get(0).getString("paramchgmode"));
        // Worked date: the new relation starts on the bill's effective date 2024-05-01, so the old
        // relation 1701 ends on the day before, 2024-04-30.
        assertEquals("2024-04-30 00:00:00", JSON.parseObject(rows.get(0).getString("paramdataafter_tag")).getString("enddate"));
        JSONObject added = JSON.parseObject(rows.get(1).getString("paramdataafter_tag"));
        assertEquals("0", rows.get(1).getString("paramchgmode"));
        // The new row points back to the ended relation 1701 through paramidbefore, and its
        // assignment, adminorg and chgaction match the bill's bb_a_tid 1601, ba_po_adminorgbo 1901
        // and affaction 403.
        assertEquals(1701L, rows.get(1).getLong("paramidbefore"));
        assertEquals("2024-05-01 00:00:00", added.getString("startdate"));
        assertEquals(1601L, added.getLongValue("assignment"));
        assertEquals(1901L, added.getLongValue("adminorg"));
        assertEquals(403L, added.getLongValue("chgaction"));
        // evaluationjobisctr on for org 2001: no position, no org relation sequence
        assertFalse(added.containsKey("position"));
        assertEquals(0, added.getIntValue("orgrelseq"));
        // The attachment row's control number panel_b comes from the mapping entry whose target
        // field 1105 is the attachmentpanelap person field.
        assertEquals("panel_b", records.get(905L).getDynamicObjectCollection("attparamentry").get(0).getString("attsrcctrlnum"));

        DynamicObjectCollection other = records.get(906L).getDynamicObjectCollection("paramentry");
        assertEquals(1, other.size());
        JSONObject second = JSON.parseObject(other.get(0).getString("paramdataafter_tag"));
        // Bill 605 carries only ba_a_tid, which becomes the assignment 1602; its org 2002 has no
        // evaluationjobisctr parameter, so position 1951 is kept, and the open relation ends on
        // 2999-12-31.
        assertEquals(1602L, second.getLongValue("assignment"));
        assertEquals(1951L, second.getLongValue("position"));
        assertEquals("2999-12-31 00:00:00", second.getString("enddate"));
    }
}
