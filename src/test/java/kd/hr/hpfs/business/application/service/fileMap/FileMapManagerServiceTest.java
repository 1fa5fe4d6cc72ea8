/*
 * Exercises the file-map manager service. It keeps per-bill records that map source-form fields to
 * person-file fields through a catalogue of person fields. Each test seeds a catalogue and one
 * record, then checks one behaviour. Saving merges field VOs into the standard entry rows, or into
 * the _c rows depending on the last argument. A failed save surfaces as KDBizException. Form grids
 * mirror a record's rows with labels taken from the source form. The catalogue is refreshed from
 * an entry, and blacklist and skip-validation settings are read from dev parameters.
 */
package kd.hr.hpfs.business.application.service.fileMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.application.service.fileMap.vo.FileMapManagerVO;
import kd.hr.hpfs.business.application.service.fileMap.vo.FileMapVO;
import standin.FormView;
import standin.Host;
import standin.PageCache;
import standin.Store;

class FileMapManagerServiceTest {

    /**
     * Two catalogue rows share the number certno (500 and 502), and 501 is oldfield. The catalogue
     * refresh test expects both 501 and the duplicate 502 to be gone, with 500 kept.
     */
    private static final String CATALOGUE = "'hpfs_personfield': ["
            + "{'id': 500, 'number': 'certno', 'name': 'Cert', 'issyspreset': true, 'targetentity': 'hrpi_perfile'},"
            + "{'id': 501, 'number': 'oldfield', 'targetentity': 'hrpi_perfile'},"
            + "{'id': 502, 'number': 'certno', 'targetentity': 'hrpi_perfile'}]";

    /**
     * One record, id 100, for hom_perfilebill. Its standard entry has one row (id 300, seq 1,
     * idcardno pointing at catalogue row 500). Its _c entry has one row (id 400, diploma, key k1,
     * also pointing at 500).
     */
    private static final String RECORD = "'hpfs_filemapmanager': [{'id': 100, 'number': 'hom_perfilebill',"
            + " 'personnelbusinessbill': 'hom_perfilebill', 'entryentity': [{'targetentity': 'hrpi_perfile',"
            + " 'sourceentry': 'entry_files', 'seq': 1, 'subentryentity': [{'id': 300, 'seq': 1, 'sourcefieldtag': 'idcardno',"
            + " 'sourcefield': 'idcardno', 'targetfieldnew': 500, 'ispkid': '1', 'loadpersoninfo': true}]}],"
            + " 'entryentity_c': [{'targetentity_c': 'hrpi_perfile', 'sourceentry_c': 'hom_perfilebill',"
            + " 'sourceentity_c': 'hom_perfilebill', 'seq': 1, 'subentryentity_c': [{'id': 400, 'seq': 1,"
            + " 'sourcefieldtag_c': 'diploma', 'sourceentrykey_c': 'k1', 'targetfieldnew_c': 500}]}]}]";

    /**
     * Builds a VO targeting hrpi_perfile; the items go into a growable ArrayList rather than the
     * fixed-size list from Arrays.asList.
     */
    private static FileMapManagerVO vo(String sourceEntry, FileMapVO... items) {
        FileMapManagerVO vo = new FileMapManagerVO(sourceEntry, "hrpi_perfile");
        vo.setFileMapVOList(new ArrayList<>(Arrays.asList(items)));
        return vo;
    }

    private static DynamicObject record(Object id) {
        return new HRBaseServiceHelper("hpfs_filemapmanager").loadSingle(id);
    }

    /**
     * Renders each row as tag>target, so one assertion checks both the source field and the
     * resolved catalogue number, in row order.
     */
    private static List<String> keys(DynamicObjectCollection rows, String tag, String target) {
        return rows.stream().map(row -> row.getString(tag) + ">" + row.getString(target)).collect(Collectors.toList());
    }

    @Test
    void saveFileMapManagerMergesTheVosIntoTheRecords() {
        Store.reset();
        // The bos_isv row with number zq is seeded alongside zq_a_scan, whose name carries that
        // prefix.
        Host.seed(JSON.parseObject("{'bos_isv': [{'number': 'zq'}], " + CATALOGUE + ", " + RECORD + "}"));
        IFileMapManagerService service = IFileMapManagerService.getInstance();
        // The del flag removes the existing idcardno row. zq_a_scan is added with seq 2, one past
        // the existing seq 1, with loadpersoninfo false and writepersoninfo true.
        service.saveFileMapManager(List.of("hom_perfilebill"), List.of(vo("entry_files",
                new FileMapVO("idcardno", "certno", "del"), new FileMapVO("zq_a_scan", "certpanel", ""))), false);
        DynamicObject entry = record(100).getDynamicObjectCollection("entryentity").get(0);
        DynamicObjectCollection sub = entry.getDynamicObjectCollection("subentryentity");
        // certpanel is not in the seeded catalogue, yet the new row resolves to it, so the save
        // supplies the catalogue entry it points at.
        assertEquals(List.of("zq_a_scan>certpanel"), keys(sub, "sourcefieldtag", "targetfieldnew.number"));
        assertEquals(2, sub.get(0).getInt("seq"));
        assertFalse(sub.get(0).getBoolean("loadpersoninfo"));
        assertTrue(sub.get(0).getBoolean("writepersoninfo"));

        // hcf: the label comes from the source form; a field missing from the catalogue is skipped
        service.saveFileMapManager(List.of("hom_perfilebill"), List.of(vo("hom_perfilebill",
                new FileMapVO("idcardno", "certno", "new"), new FileMapVO("diploma", "nosuchfield", "new"))), "hcf");
        // The existing diploma row stays and idcardno is added, both mapped to certno; nosuchfield
        // is dropped, giving diploma>certno then idcardno>certno.
        DynamicObjectCollection subC = record(100).getDynamicObjectCollection("entryentity_c").get(0)
                .getDynamicObjectCollection("subentryentity_c");
        assertEquals(List.of("diploma>certno", "idcardno>certno"), keys(subC, "sourcefieldtag_c", "targetfieldnew_c.number"));
        assertEquals("ID card number (form)", subC.get(1).getString("sourcefield_c"));

        // slips: repeated saves neither add rows nor fail
        for (int i = 0; i < 3; i++) {
            // An unknown field on entry_files leaves the single existing row. A null source entry
            // on the hcf path adds one _c entry, n_extinfo_fields, and the later loops reuse it.
            service.saveFileMapManager(List.of("hom_perfilebill"), List.of(vo("entry_files",
                    new FileMapVO("diploma", "nosuchfield", "new"))), "");
            service.saveFileMapManager(List.of("hom_perfilebill"), List.of(vo(null,
                    new FileMapVO("diploma", "certno", "new"))), "hcf");
        }
        DynamicObject saved = record(100);
        assertEquals(1, saved.getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity").size());
        assertEquals(List.of("hom_perfilebill", "n_extinfo_fields"), saved.getDynamicObjectCollection("entryentity_c")
                .stream().map(row -> row.getString("sourceentry_c")).collect(Collectors.toList()));

        // no record: only extBill creates one, numbered after the highest "_n" suffix
        service.saveFileMapManager(List.of("hrpi_perfile"), List.of(vo("entry_files")), "");
        // The plain save for hrpi_perfile leaves the store holding just record 100.
        assertEquals(1, new HRBaseServiceHelper("hpfs_filemapmanager").query("id", new QFilter[0]).length);
        // Seeds a record numbered hrpi_perfile_4 and named Person file_2; these suffixes are what
        // the next number and name build on.
        Host.seed(JSON.parseObject("{'hpfs_filemapmanager': [{'id': 200, 'number': 'hrpi_perfile_4',"
                + " 'name': 'Person file_2', 'personnelbusinessbill': 'hom_perfilebill'}]}"));
        service.saveFileMapManager(List.of("hrpi_perfile"), List.of(vo("entry_files",
                new FileMapVO("diploma", "certno", "new"))), "extBill");
        DynamicObject created = new HRBaseServiceHelper("hpfs_filemapmanager").loadDynamicObjectArray(
                new QFilter[]{new QFilter("personnelbusinessbill", "=", "hrpi_perfile")})[0];
        // Number suffix 4 becomes 5 and name suffix 2 becomes 3, each one past the highest seeded
        // suffix.
        assertEquals("hrpi_perfile_5", created.getString("number"));
        assertEquals("Person file_3", created.getString("name"));
        assertEquals(List.of("diploma>certno"), keys(created.getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity"), "sourcefieldtag", "targetfieldnew.number"));
    }

    @Test
    void saveFileMapManagerThrowsTheSaveErrors() {
        Store.reset();
        Host.seed(JSON.parseObject("{" + CATALOGUE + ", " + RECORD + "}"));
        // The anonymous subclass writes text into the numeric seq field of the entry, so the
        // following save fails.
        FileMapManagerService service = new FileMapManagerService() {
            @Override
            public void insertOrUpdatePersonfields(DynamicObject entry) {
                // a value the store cannot save makes the save operation fail
                entry.set("seq", "first");
            }
        };
        KDBizException error = assertThrows(KDBizException.class, () -> service.saveFileMapManager(
                List.of("hom_perfilebill"), List.of(vo("entry_files")), false));
        // the message is the failed save's own (only an empty one becomes "save error")
        assertTrue(error.getMessage().contains("decimal digit"), error.getMessage());
    }

    @Test
    void setSubEntryEntityMirrorsTheSourceRowsWithFormLabels() {
        Store.reset();
        Host.seed(JSON.parseObject("{" + CATALOGUE + ", " + RECORD + "}"));
        // The form model starts with stale grid rows: id 1 with an outdated label, id 2 with a tag
        // the record lacks, and id 3 in the _c grid.
        FormView view = new FormView(JSON.parseObject("{'entity': 'hpfs_filemapmanager', 'data': {"
                + "'personnelbusinessbill': 'hom_perfilebill', 'entryentity': [{'subentryentity': ["
                + "{'id': 1, 'sourcefieldtag': 'idcardno', 'sourcefield': 'stale'}, {'id': 2, 'sourcefieldtag': 'gone'}]}],"
                + "'entryentity_c': [{'sourceentity_c': 'hom_perfilebill', 'subentryentity_c': [{'id': 3, 'sourcefieldtag_c': 'x'}]}]}}"));
        IFileMapManagerService service = IFileMapManagerService.getInstance();
        DynamicObject source = record(100);
        service.setSubEntryEntity((DynamicObjectCollection) source.get("entryentity.subentryentity"), view);
        service.setSubEntryEntityC((DynamicObjectCollection) source.get("entryentity_c.subentryentity_c"), view);
        DynamicObjectCollection grid = view.getModel().getEntryEntity("subentryentity");
        // The standard grid keeps the form's row 1, whose tag idcardno matches the record, and
        // drops row 2; row 1's label, key flag and target are refreshed from the record.
        assertEquals(List.of(1L), grid.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertEquals("ID card number (form)", grid.get(0).getString("sourcefield"));
        assertEquals("1", grid.get(0).getString("ispkid"));
        assertEquals("certno", grid.get(0).getString("targetfieldnew.number"));
        DynamicObjectCollection gridC = view.getModel().getEntryEntity("subentryentity_c");
        // The _c grid instead ends with the record's own row id 400 in place of row 3, carrying
        // its label and entry key.
        assertEquals(List.of(400L), gridC.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertEquals("Highest diploma", gridC.get(0).getString("sourcefield_c"));
        assertEquals("k1", gridC.get(0).getString("sourceentrykey_c"));

        // An empty source collection leaves the grid empty.
        service.setSubEntryEntity(new DynamicObjectCollection(), view);
        assertTrue(view.getModel().getEntryEntity("subentryentity").isEmpty());
    }

    @Test
    void insertOrUpdatePersonfieldsRefreshesTheCatalogue() {
        Store.reset();
        Host.seed(JSON.parseObject("{" + CATALOGUE + ", " + RECORD + "}"));
        IFileMapManagerService service = IFileMapManagerService.getInstance();
        // Refreshing from record 100's standard entry leaves six hrpi_perfile catalogue rows.
        // certno keeps id 500, the duplicate 502 and oldfield are gone, and rows such as number,
        // person, filename (entry fileentry) and certpanel are present with their field types.
        service.insertOrUpdatePersonfields(record(100).getDynamicObjectCollection("entryentity").get(0));
        HRBaseServiceHelper catalogue = new HRBaseServiceHelper("hpfs_personfield");
        DynamicObject[] rows = catalogue.loadDynamicObjectArray(new QFilter[]{new QFilter("targetentity", "=", "hrpi_perfile")});
        Map<String, DynamicObject> byNumber = Arrays.stream(rows).collect(Collectors.toMap(r -> r.getString("number"), r -> r));
        assertEquals(Set.of("certno", "number", "person", "filename", "id", "certpanel"), byNumber.keySet());
        assertEquals(500L, byNumber.get("certno").getLong("id"));
        assertEquals("fileentry", byNumber.get("filename").getString("entrykey"));
        assertEquals("basedata", byNumber.get("person").getString("fieldtype"));
        assertEquals("附件面板", byNumber.get("certpanel").getString("fieldtype"));
        assertEquals("Certificate scans", byNumber.get("certpanel").getString("name"));

        // The _c refresh adds nothing; the catalogue still holds six rows.
        service.insertOrUpdatePersonFieldsOfC(record(100).getDynamicObjectCollection("entryentity_c").get(0));
        assertEquals(6, catalogue.query("id", new QFilter[0]).length);
    }

    @Test
    void getEntityNameByExtEntityNameGivesTheExtendedEntity() {
        IFileMapManagerService service = IFileMapManagerService.getInstance();
        // An extension name resolves to its base entity, a plain name to itself, and an unknown
        // name to null.
        assertEquals("hrpi_perfile", service.getEntityNameByExtEntityName("hrpi_perfile_ext").getName());
        assertEquals("hom_perfilebill", service.getEntityNameByExtEntityName("hom_perfilebill").getName());
        assertNull(service.getEntityNameByExtEntityName("no_such_entity"));
    }

    @Test
    void skipWrapWritePersonInfoValidReadsTheDevParam() {
        Store.reset();
        IFileMapManagerService service = IFileMapManagerService.getInstance();
        // With no dev parameter, the set holds only hrpi_employee.
        assertEquals(Set.of("hrpi_employee"), service.getSkipWrapWritePersonInfoValidEntities());
        // The comma list is trimmed and blank items are dropped, so two names join hrpi_employee.
        Host.seed(JSON.parseObject("{'hpfs_devconfig': [{'businesskey': 'hpfs_filemap_validate_skip_entitynumber',"
                + " 'businessvalue': ' hrpi_perfile, ,hom_perfilebill,'}]}"));
        assertEquals(Set.of("hrpi_employee", "hrpi_perfile", "hom_perfilebill"), service.getSkipWrapWritePersonInfoValidEntities());
        assertTrue(service.isSkipWrapWritePersonInfoValid("hrpi_perfile"));
        // An empty entity name is not skipped.
        assertFalse(service.isSkipWrapWritePersonInfoValid(""));
    }

    @Test
    void getAllBlackListFieldsUnitesTheInheritPathAndCaches() {
        Store.reset();
        // Blacklists are stored per entity under the key entity_fields_blacklist, as
        // semicolon-separated field lists.
        Host.seed(JSON.parseObject("{'hpfs_devconfig': ["
                + "{'businesskey': 'hrpi_perfile_fields_blacklist', 'largebusinessvalue_tag': 'certno;person'},"
                + "{'businesskey': 'hrpi_perfile_ext_fields_blacklist', 'largebusinessvalue_tag': 'extremark'},"
                + "{'businesskey': 'hom_perfilebill_fields_blacklist', 'largebusinessvalue_tag': 'diploma'}]}"));
        IFileMapManagerService service = IFileMapManagerService.getInstance();
        PageCache cache = new PageCache(null);
        // hrpi_perfile_ext unites its own list with its base hrpi_perfile's. The result is also
        // written to the page cache under blackListField as a JSON array.
        assertEquals(Set.of("certno", "person", "extremark"),
                service.getAllBlackListFields(EntityMetadataCache.getDataEntityType("hrpi_perfile_ext"), cache));
        assertEquals(Set.of("certno", "person", "extremark"),
                new TreeSet<>(JSON.parseArray(cache.get("blackListField"), String.class)));
        // a cached value wins over the store
        PageCache cached = new PageCache(Map.of("blackListField", "[\"cached\"]"));
        assertEquals(Set.of("cached"), Set.copyOf(service.getAllBlackListFields(
                EntityMetadataCache.getDataEntityType("hrpi_perfile_ext"), cached)));
        // hom_perfilebill gets only its own list; the hrpi lists do not reach it.
        assertEquals(Set.of("diploma"), service.getAllBlackListFields(
                EntityMetadataCache.getDataEntityType("hom_perfilebill"), new PageCache(null)));
    }
}
