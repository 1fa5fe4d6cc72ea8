/*
 * Tests that, after change records take effect, the attachment service copies the attachments in
 * each attparamentry row's source panel of the source entity onto the target entity and panel, and
 * marks the record's bill by adding "3" to perchgstatus. Action 401 has file mapping 501 and
 * action 402 has none. Record 901 carries three param rows, 902 none, and 903 belongs to action
 * 402.
 */
package kd.hr.hpfs.business.application.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import standin.Host;
import standin.Store;

class ChgAttachmentServiceTest {

    /**
     * Attachments 701 and 702 both belong to entity id 801 but sit in different panels, p_std and
     * other, so only the panel named in a row is copied.
     */
    private static final String DATA = "{"
            + "'hpfs_filemapmanager':[{'id':501}],"
            + "'hpfs_chgaction':[{'id':401,'filemapping':501},{'id':402}],"
            + "'hdm_transferapply':[{'id':601,'perchgstatus':',2,'},{'id':602,'perchgstatus':',1,2,'},{'id':603,'perchgstatus':',2,'}],"
            + "'bos_attachment':["
            + "{'id':701,'finterid':'801','fattachmentpanel':'p_std','fattachmentname':'cert.pdf','furl':'/f/1'},"
            + "{'id':702,'finterid':'801','fattachmentpanel':'other','fattachmentname':'photo.png','furl':'/f/2'}],"
            + "'hpfs_chgrecord':["
            + "{'id':901,'bill':601,'billsource':'hdm_transferapply','chgaction':401,'attparamentry':["
            + "{'attsrcctrltype':'0','attsrcctrlnum':'p_std','attsrcentitynum':'hrpi_perlgability','attsrcentityid':'801',"
            + "'atttarentitynum':'hcf_canlgability','atttarentityid':'802','atttarctrlnum':'p_tar','attparamerrormsg':'old'},"
            + "{'attsrcctrltype':'0','attsrcctrlnum':'p_std','attsrcentitynum':'hrpi_perlgability','attsrcentityid':'899',"
            + "'atttarentitynum':'hcf_canlgability','atttarentityid':'898','atttarctrlnum':'p_tar'},"
            + "{'attsrcctrltype':'1','attsrcctrlnum':'other','attsrcentitynum':'hrpi_perlgability','attsrcentityid':'801'}]},"
            + "{'id':902,'bill':602,'billsource':'hdm_transferapply','chgaction':401},"
            + "{'id':903,'bill':603,'billsource':'hdm_transferapply','chgaction':402,'attparamentry':["
            + "{'attsrcctrltype':'0','attsrcctrlnum':'p_std','attsrcentitynum':'hrpi_perlgability','attsrcentityid':'801',"
            + "'atttarentitynum':'hcf_canlgability','atttarentityid':'803','atttarctrlnum':'p_tar'}]}]}";

    /**
     * Loads by id from the store, so reloading after the service call shows what it wrote.
     */
    private static DynamicObject load(String entity, long id) {
        return new HRBaseServiceHelper(entity).loadSingle(id);
    }

    /**
     * A copy is found by its finterid equal to the target entity id.
     */
    private static DynamicObject[] copies(String targetId) {
        return new HRBaseServiceHelper("bos_attachment").loadDynamicObjectArray(
                new QFilter[]{new QFilter("finterid", "=", targetId)});
    }

    @Test
    void copiesPanelAttachmentsAndMarksBills() {
        Store.reset();
        Host.seed(JSON.parseObject(DATA));
        DynamicObject record = load("hpfs_chgrecord", 901);
        ChgAttachmentService.getInstance().chgRecordAfterEffectSyncAttachment(
                Arrays.asList(record, load("hpfs_chgrecord", 902)));

        DynamicObject[] copied = copies("802");
        // Only cert.pdf reaches 802, because panel p_std of 801 holds just attachment 701. The
        // copy is relabelled with the target entity as fbilltype and the target panel.
        assertEquals(1, copied.length);
        assertEquals("cert.pdf", copied[0].getString("fattachmentname"));
        assertEquals("hcf_canlgability", copied[0].getString("fbilltype"));
        assertEquals("p_tar", copied[0].getString("fattachmentpanel"));
        // Bill 601's ",2," becomes ",2,3,", while bill 602, whose record 902 has no param rows,
        // keeps ",1,2,".
        assertEquals(",2,3,", load("hdm_transferapply", 601).getString("perchgstatus"));
        assertEquals(",1,2,", load("hdm_transferapply", 602).getString("perchgstatus"));
        // the row without source attachments is dropped, the others keep no error text
        DynamicObjectCollection rows = record.getDynamicObjectCollection("attparamentry");
        // The record passed in is changed in place: the row whose source 899 has no attachments is
        // removed, and row 802's error text "old" is cleared to "".
        assertEquals(2, rows.size());
        assertEquals("802", rows.get(0).getString("atttarentityid"));
        assertEquals("", rows.get(0).getString("attparamerrormsg"));
    }

    @Test
    void billsWithoutAStatusFieldStillGetTheirCopies() {
        Store.reset();
        Host.seed(JSON.parseObject(DATA));
        // The second seed adds an htm_quitapply bill 611, which has no perchgstatus value,
        // alongside the base data.
        Host.seed(JSON.parseObject("{'htm_quitapply':[{'id':611}],'hpfs_chgrecord':[{'id':911,'bill':611,"
                + "'billsource':'htm_quitapply','chgaction':401,'attparamentry':[{'attsrcctrltype':'0','attsrcctrlnum':'p_std',"
                + "'attsrcentitynum':'hrpi_perlgability','attsrcentityid':'801','atttarentitynum':'hcf_canlgability',"
                + "'atttarentityid':'812','atttarctrlnum':'p_tar'}]}]}"));
        ChgAttachmentService.getInstance().chgRecordAfterEffectSyncAttachment(
                Arrays.asList(load("hpfs_chgrecord", 911)));

        // The copy to 812 is still made even though bill 611 has no status to mark.
        assertEquals(1, copies("812").length);
    }

    @Test
    void withoutFileMappingOnlyMarksBills() {
        Store.reset();
        Host.seed(JSON.parseObject(DATA));
        ChgAttachmentService.getInstance().chgRecordAfterEffectSyncAttachment(
                Arrays.asList(load("hpfs_chgrecord", 903)));

        // Action 402 has no file mapping, so nothing is copied to 803, yet bill 603 is still
        // marked ",2,3,".
        assertEquals(0, copies("803").length);
        assertEquals(",2,3,", load("hdm_transferapply", 603).getString("perchgstatus"));
    }
}
