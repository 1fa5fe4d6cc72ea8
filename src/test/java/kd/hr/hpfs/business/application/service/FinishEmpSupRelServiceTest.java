/*
 * Checks that finishSupRel ends the superior relations of the position relation named by a
 * transfer apply's bb_po_tid. It appends hrpi_empsuprel param entries to the change record named
 * by affrecord. The new end date comes from that record's hrpi_empposorgrel param entry. seed()
 * registers the loaded record with ChgRecordOpHelper, so the service edits that same object and
 * the test can read the entries it added.
 */
package kd.hr.hpfs.business.application.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.hr.hpfs.utils.ChgRecordOpHelper;
import standin.Host;
import standin.Store;

class FinishEmpSupRelServiceTest {

    private static DynamicObject seed() {
        Store.reset();
        Host.seed(JSON.parseObject("{"
                + "'hrpi_empposorgrel':[{'id':1401},{'id':1402}],"
                + "'hrpi_empsuprel':["
                + "{'id':1501,'empposorgrel':1401,'businessstatus':'1','iscurrentdata':true,'startdate':'2024-03-01','enddate':'2999-12-31'},"
                + "{'id':1502,'empposorgrel':1401,'businessstatus':'1','iscurrentdata':true,'startdate':'2020-01-01','enddate':'2999-12-31'},"
                + "{'id':1503,'empposorgrel':1402,'superiorempposorgrel':1401,'businessstatus':'1','iscurrentdata':true,'startdate':'2020-01-01'},"
                + "{'id':1504,'empposorgrel':1401,'businessstatus':'2','iscurrentdata':true,'startdate':'2019-01-01'}],"
                + "'hpfs_chgrecord':[{'id':904,'paramentry':[{'paramchgentity':'hrpi_empposorgrel','paramchgmode':'1',"
                + "'paramdataafter_tag':'{\"id\":1401,\"enddate\":\"2024-01-31 00:00:00\"}'}]}],"
                + "'hdm_transferapply':[{'id':603,'bb_po_tid':1401,'affrecord':904},{'id':604,'bb_po_tid':1401,'affrecord':999}]}"));
        // Loads record 904, whose only param entry ends relation 1401 on the seeded end date.
        DynamicObject record = new HRBaseServiceHelper("hpfs_chgrecord").loadSingle(904);
        // Registration must come after loading; without it the service would not work on this
        // instance.
        ChgRecordOpHelper.setChgRecords(new DynamicObject[]{record});
        return record;
    }

    /**
     * Parses the after-data of each added hrpi_empsuprel entry, in entry order.
     */
    private static List<JSONObject> supRelRows(DynamicObject record) {
        DynamicObjectCollection rows = record.getDynamicObjectCollection("paramentry");
        return rows.stream().filter(row -> "hrpi_empsuprel".equals(row.getString("paramchgentity.id")))
                .map(row -> JSON.parseObject(row.getString("paramdataafter_tag"))).collect(Collectors.toList());
    }

    @Test
    void endsEachRelationAtItsOwnDate() {
        DynamicObject record = seed();
        // With false, only relations where 1401 is the employee side are ended.
        FinishEmpSupRelService.getInstance().finishSupRel(new HRBaseServiceHelper("hdm_transferapply").loadSingle(603), false);

        List<JSONObject> after = supRelRows(record);
        // Rows 1501 and 1502 qualify; 1504 has business status "2", and in 1503 relation 1401 is
        // the superior.
        assertEquals(2, after.size());
        // a relation starting after the new end date ends on its start; the next one keeps the end date
        assertEquals(1501L, after.get(0).getLongValue("id"));
        // 1501 starts after the new end date, so it ends on its own start date.
        assertEquals("2024-03-01 00:00:00", after.get(0).getString("enddate"));
        // 1502 started earlier, so it takes the new end date and business status "2".
        assertEquals("2024-01-31 00:00:00", after.get(1).getString("enddate"));
        assertEquals("2", after.get(1).getString("businessstatus"));
        // Index 0 is the seeded entry, so index 2 is the entry for 1502; its before-data keeps the
        // old end date.
        DynamicObject row = record.getDynamicObjectCollection("paramentry").get(2);
        assertEquals("1", row.getString("paramchgmode"));
        assertEquals("2999-12-31 00:00:00", JSON.parseObject(row.getString("paramdatabefore_tag")).getString("enddate"));
    }

    @Test
    void changeTemplateAlsoEndsSubordinatesAndUnknownRecordChangesNothing() {
        DynamicObject record = seed();
        // With true, relation 1503, where 1401 is superior, is ended as well.
        FinishEmpSupRelService.getInstance().finishSupRel(new HRBaseServiceHelper("hdm_transferapply").loadSingle(603), true);
        assertEquals(3, supRelRows(record).size());

        // seed() resets the store and registers a fresh record, so nothing from the first call
        // remains.
        DynamicObject other = seed();
        // Transfer 604 names record 999, which does not exist, so only the seeded entry remains.
        FinishEmpSupRelService.getInstance().finishSupRel(new HRBaseServiceHelper("hdm_transferapply").loadSingle(604), true);
        assertEquals(1, other.getDynamicObjectCollection("paramentry").size());
    }
}
