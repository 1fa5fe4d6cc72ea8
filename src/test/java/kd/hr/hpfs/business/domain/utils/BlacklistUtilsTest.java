/*
 * Exercises BlacklistUtils against seeded tables: writing operation logs for blacklist records,
 * looking up active records by card or contact, gathering departed employees' data and quit bills,
 * assembling and saving new records with generated numbers, format checks, employee lookups and
 * showing a form. Most tests reset the store and seed it from JSON, with the blacklist tests
 * sharing BLACKLIST, and results are read back through HRBaseServiceHelper via load and all.
 * Recorder captures side effects such as rollbacks and shown forms so the tests can assert on
 * them.
 */
package kd.hr.hpfs.business.domain.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import org.junit.jupiter.api.Test;
import standin.FormView;
import standin.Host;
import standin.Recorder;
import standin.Store;

class BlacklistUtilsTest {

    /**
     * Records 1 and 2 share the number BL-1, the name and the ID card, with record 2 differing in
     * phone, nation, reason and cards; record 3 has businessstatus "0" and carries removal
     * details. These differences drive both the modify log and the lookup counts.
     */
    static final String BLACKLIST = """
        {"bos_user": [{"id": 7, "name": "Li Lei"}],
         "hbss_gender": [{"id": 1, "name": "Male"}],
         "hbss_nation": [{"id": 11, "name": "Han"}, {"id": 12, "name": "Hui"}],
         "hpfs_toreason": [{"id": 21, "name": "Misconduct"}, {"id": 22, "name": "Fraud"}],
         "hpfs_removereason": [{"id": 31, "name": "Appeal accepted"}],
         "hbss_credentialstype": [{"id": 1010, "name": "ID card"}, {"id": 1020, "name": "Passport"}],
         "haos_adminorghrf7": [{"id": 501, "name": "HQ"}],
         "hrpi_blacklist": [
          {"id": 1, "number": "BL-1", "name": "Zhang San", "phone": "+86-13800138000", "email": "zs@x.cn", "gender": 1,
           "nation": 11, "toreason": 21, "reasondetail": "late", "businessstatus": "1", "adminororg": 501, "creator": 7,
           "createtime": "2024-03-01 09:30:00",
           "entryentity": [{"cardtype": 1010, "cardnumber": "11010519491231002X", "ismaincard": true},
                           {"cardtype": 1020, "cardnumber": "E1234567", "ismaincard": false}]},
          {"id": 2, "number": "BL-1", "name": "Zhang San", "phone": "+86-13900139000", "email": "zs@x.cn", "gender": 1,
           "nation": 12, "toreason": 22, "reasondetail": "late", "businessstatus": "1", "modifyreason": "new phone",
           "entryentity": [{"cardtype": 1010, "cardnumber": "11010519491231002X", "ismaincard": true}]},
          {"id": 3, "number": "BL-3", "name": "Wang Wu", "email": "ww@x.cn", "toreason": 21, "businessstatus": "0",
           "issysperson": true, "removereason": 31, "rmreasondetail": "wrong person",
           "entryentity": [{"cardtype": 1010, "cardnumber": "11010519491231002X", "ismaincard": true}]}]}""";

    private static DynamicObject load(String entity, long id) {
        return new HRBaseServiceHelper(entity).loadSingle(id);
    }

    private static DynamicObject[] all(String entity) {
        // An empty filter array loads every row of the entity; the tests read the rows by index in
        // save order.
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(new QFilter[0]);
    }

    @Test
    void operationLogsAreSavedPerOperation() {
        Store.reset();
        Host.seed(JSON.parseObject(BLACKLIST));
        // Operation "1" logs the first record alone, with the name of its toreason as
        // operationreason.
        assertEquals(Boolean.TRUE, BlacklistUtils.saveBlacklistOperationLog("1", load("hrpi_blacklist", 1), null).get("success"));
        // Operation "2" takes its reason and description from the second record's removereason and
        // rmreasondetail.
        assertEquals(Boolean.TRUE, BlacklistUtils.saveBlacklistOperationLog("2", load("hrpi_blacklist", 1),
                load("hrpi_blacklist", 3)).get("success"));
        // Operation "3" treats the second record as the state before and the first as the state
        // after.
        assertEquals(Boolean.TRUE, BlacklistUtils.saveBlacklistOperationLog("3", load("hrpi_blacklist", 2),
                load("hrpi_blacklist", 1)).get("success"));
        // An unknown operation code fails and writes no log, which is why only three logs are read
        // back.
        assertEquals(Boolean.FALSE, BlacklistUtils.saveBlacklistOperationLog("9", load("hrpi_blacklist", 1), null).get("success"));

        DynamicObject[] logs = all("hrpi_blacklistlog");
        assertEquals(3, logs.length);
        assertEquals("Misconduct", logs[0].getString("operationreason"));
        assertEquals(RequestContext.get().getCurrUserId(), logs[0].getLong("creator"));
        // The generated log number is 20 characters long.
        assertEquals(20, logs[0].getString("number").length());
        assertEquals("Appeal accepted", logs[1].getString("operationreason"));
        assertEquals("wrong person", logs[1].getString("description"));
        // modify: only changed fields (phone, nation, reason, cards), labelled by the page enum
        Map<String, String> changed = logs[2].getDynamicObjectCollection("entryentity").stream()
                .collect(Collectors.toMap(r -> r.getString("fieldname"), r -> r.getString("updatebefore") + ">" + r.getString("updateafter")));
        // Fields equal in both records, such as name, email, gender and reason detail, produce no
        // rows.
        assertEquals(4, changed.size());
        assertEquals("+86-13800138000>+86-13900139000", changed.get("电话"));
        assertEquals("Han>Hui", changed.get("民族"));
        assertEquals("Misconduct>Fraud", changed.get("不予聘用原因"));
        // Each card is rendered as type name, a hyphen and the number, followed by CRLF, so record
        // 1's two cards are compared against record 2's single card.
        assertEquals("ID card-11010519491231002X\r\nPassport-E1234567\r\n>ID card-11010519491231002X\r\n", changed.get("证件信息"));
        // The description is the modify reason of the after record.
        assertEquals("new phone", logs[2].getString("description"));
    }

    @Test
    void failedLogSaveIsReportedAsFailure() {
        Store.reset();
        Host.seed(JSON.parseObject(BLACKLIST));
        // a creator reference whose pk is not a user id: the save throws and the repository returns null
        DynamicObject notAUser = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_entityobject"));
        notAUser.set("id", "hrpi_blacklist");
        Map<String, Object> params = new HashMap<>();
        params.put("operation", "1");
        params.put("creator", notAUser);
        Map<String, Object> result = BlacklistUtils.saveBlackListLog(params);
        assertEquals(Boolean.FALSE, result.get("success"));
        // The failed save rolls back a requiresNew transaction, and no other rollback is recorded.
        assertEquals(List.of("requiresNew"), Recorder.of("rollback"));
    }

    @Test
    void lookupsReturnActiveRecordsAsMaps() {
        Store.reset();
        Host.seed(JSON.parseObject(BLACKLIST));
        // An empty name does not narrow the search, and the passport row matches record 1.
        List<Map<String, Object>> byCard = BlacklistUtils.queryBlackListByCardInfo("", 1020L, "E1234567");
        assertEquals(1, byCard.size());
        Map<String, Object> first = byCard.get(0);
        assertEquals(1L, first.get("id"));
        // maincardtype and maincardtypeid describe the record's main card, the ID card, even
        // though the match was on the passport, while cardnumber is the number that matched.
        assertEquals("ID card", first.get("maincardtype"));
        assertEquals(1010L, first.get("maincardtypeid"));
        assertEquals("E1234567", first.get("cardnumber"));
        // type and number must match on one card row
        assertTrue(BlacklistUtils.queryBlackListByCardInfo("", 1020L, "11010519491231002X").isEmpty());
        // Reference fields come back as display names, creator 7 as its user name and adminororg
        // 501 as its org name, and an unset issysperson becomes the string "false".
        assertEquals("Li Lei", first.get("creator"));
        assertEquals("HQ", first.get("adminororg"));
        assertEquals("false", first.get("issysperson"));
        // the inactive record 3 shares the ID card but is never returned
        assertEquals(2, BlacklistUtils.queryBlackListByCardInfo("Zhang San", 1010L, "11010519491231002X").size());
        assertTrue(BlacklistUtils.queryBlackListByCardInfo("Wang Wu", 1010L, "11010519491231002X").isEmpty());
        // Contact lookups take the field to search, here phone, and only record 2 has the new
        // number.
        assertEquals(2L, BlacklistUtils.queryBlackListByContactNum("", "phone", "+86-13900139000").get(0).get("id"));
        assertTrue(BlacklistUtils.queryBlackListByContactNum("Wang Wu", "email", "ww@x.cn").isEmpty());
        // With no filters only the two active records come back.
        assertEquals(2, BlacklistUtils.queryByFilter("name", new QFilter[0]).length);
    }

    @Test
    void departedEmployeesGetCardAndQuitBillFields() {
        Store.reset();
        Host.seed(JSON.parseObject("""
            {"hbss_gender": [{"id": 2, "name": "Female"}], "hbss_laborreltype": [{"id": 41}], "bd_country": [{"id": 86}],
             "htm_quittype": [{"id": 801}], "hpfs_chgreason": [{"id": 901}],
             "hrpi_person": [{"id": 300, "gender": 2, "nationality": 86, "headsculpture": "p.png"}],
             "hrpi_employee": [{"id": 100, "name": "Sun Qi", "empnumber": "E100", "person": 300, "laborreltype": 41},
                               {"id": 101, "name": "Zhou Ba", "empnumber": "E101"}],
             "hrpi_percontact": [{"employee": 100, "phone": "13800138000", "peremail": "sq@x.cn"}],
             "hrpi_assignment": [{"id": 200, "employee": 100}, {"id": 201, "employee": 101}, {"id": 202, "employee": 101}],
             "hrpi_terminationinfo": [{"employee": 100, "assignment": 200, "iscurrentdata": true},
                                      {"employee": 101, "assignment": 202, "iscurrentdata": false}],
             "htm_quitapply": [{"bb_em_tid": 100, "bb_a_tid": 200, "bb_a_ispriassign": true, "bb_po_adminorg": 502,
                                "bb_po_position": 601, "jobhis": 701, "bb_a_manageadminorg": 501,
                                "lastworkdate": "2024-06-28", "quittype": 801, "chgreason": 901},
                               {"bb_em_tid": 101, "bb_a_tid": 202, "bb_a_ispriassign": true, "lastworkdate": "2024-01-31"}],
             "hrpi_employeenewf7query": [{"id": 100, "name": "Sun Qi", "empnumber": "E100", "assignment": 200},
                                         {"id": 101, "name": "Zhou Ba", "empnumber": "E101", "assignment": 201}]}"""));
        // Results are keyed by the employee id as a string.
        Map<String, Object> result = BlacklistUtils.queryOutEmpInfoByEmpId(
                Arrays.asList(load("hrpi_employeenewf7query", 100), load("hrpi_employeenewf7query", 101)));
        Map<?, ?> sun = (Map<?, ?>) result.get("100");
        // Gender and nation come from the linked person 300, and the employee type from the
        // employee's laborreltype 41.
        assertEquals(2L, sun.get("gender"));
        assertEquals(86L, sun.get("nation"));
        assertEquals(41L, sun.get("emptype"));
        assertEquals("sq@x.cn", sun.get("email"));
        // adminororg matches the bill's bb_a_manageadminorg 501, and adminorg its bb_po_adminorg
        // 502.
        assertEquals(501L, sun.get("adminororg"));
        assertEquals(502L, sun.get("adminorg"));
        assertEquals(601L, sun.get("position"));
        // quit date, reason and type come from the keys the bill map carries
        assertNotNull(sun.get("quitdate"));
        // Quit reason and quit type are returned as loaded objects, not bare ids.
        assertEquals(901L, ((DynamicObject) sun.get("quitreasonid")).getLong("id"));
        assertEquals(801L, ((DynamicObject) sun.get("quittypeid")).getLong("id"));
        // Zhou Ba's bill is on an assignment without current termination info
        Map<?, ?> zhou = (Map<?, ?>) result.get("101");
        assertFalse(zhou.containsKey("quitdate"));
        // Zhou Ba has no linked person, so gender is absent.
        assertNull(zhou.get("gender"));
        // Only employee 100 has a quit bill paired with current termination info.
        assertEquals(Set.of(100L), BlacklistUtils.queryQuitBillByEmployeeIds(List.of(100L, 101L)).keySet());
    }

    @Test
    void newRecordsAreNumberedAndCarryTheEmployeesCards() {
        Store.reset();
        Host.seed(JSON.parseObject("""
            {"bos_coderule": [{"id": 1, "bizobject": "hpfs_blacklist", "prefix": "HMD", "length": 6, "serial": 41}],
             "hbss_credentialstype": [{"id": 1010}, {"id": 1020}], "hrpi_employee": [{"id": 100}],
             "hrpi_percre": [{"employee": 100, "credentialstype": 1010, "number": "11010519491231002X", "ismajor": true},
                             {"employee": 100, "credentialstype": 1020, "number": "E7654321"},
                             {"employee": 999, "credentialstype": 1020, "number": "OTHER"}]}"""));
        // A record built from employee 100, with issysperson given as the string "1" and quit
        // reason and type as ids.
        Map<String, Object> fromEmployee = new HashMap<>(Map.of("name", "Sun Qi", "employee", 100L, "issysperson", "1",
                "quitreason", 901L, "quittype", 801L));
        Map<String, Object> outsider = new HashMap<>(Map.of("number", "EXT-9", "name", "Outsider", "issysperson", true));
        List<DynamicObject> records = BlacklistUtils.assembleBlackListDy(List.of(fromEmployee, outsider));
        BlacklistUtils.saveBlackList(records.toArray(new DynamicObject[0]));

        DynamicObject[] saved = all("hrpi_blacklist");
        assertEquals(2, saved.length);
        // Worked number: the hpfs_blacklist code rule has prefix HMD, serial 41 and length 6, so
        // the next serial, 42, is zero-padded to six digits, giving HMD000042.
        assertEquals("HMD000042", saved[0].getString("number"));
        assertEquals(100L, saved[0].getLong("employeeid"));
        assertEquals(901L, saved[0].getLong("quitreasonid"));
        assertTrue(saved[0].getBoolean("issysperson"));
        assertEquals("1", saved[0].getString("businessstatus"));
        // The cards come from employee 100's hrpi_percre rows, so employee 999's row is not
        // copied, and the first card row is flagged as the main card.
        assertEquals(2, saved[0].getDynamicObjectCollection("entryentity").size());
        assertTrue(saved[0].getDynamicObjectCollection("entryentity").get(0).getBoolean("ismaincard"));
        // The outsider keeps its own number EXT-9 and the code rule advances once, ending at 42;
        // without an employee the outsider is saved with issysperson false and no card rows.
        assertEquals("EXT-9", saved[1].getString("number"));
        assertFalse(saved[1].getBoolean("issysperson"));
        assertEquals(0, saved[1].getDynamicObjectCollection("entryentity").size());
        assertEquals(42L, load("bos_coderule", 1).getLong("serial"));
    }

    @Test
    void identityAndPhoneChecks() {
        Store.reset();
        // The two 18-character numbers differ only in their final check character, and only the
        // first passes.
        assertTrue(BlacklistUtils.validateIdentityCardNo(null, "CN01", "11010519491231002X"));
        assertFalse(BlacklistUtils.validateIdentityCardNo(null, "CN01", "110105194912310021"));
        // Hyphen separators are accepted in a phone number.
        assertTrue(BlacklistUtils.validatePhoneFormate("+86-138-0013-8000"));
        assertFalse(BlacklistUtils.validatePhoneFormate("+86-12345"));
        // CommonServiceUtil.validatePhone rejects free text.
        assertFalse(CommonServiceUtil.validatePhone("not a phone"));
    }

    @Test
    void employeeSets() {
        Store.reset();
        Host.seed(JSON.parseObject("""
            {"hrpi_globalperson": [{"id": 900}, {"id": 901}],
             "hrpi_employee": [{"id": 100, "globalperson": 900, "iscurrentversion": true, "datastatus": "1"},
                               {"id": 101, "globalperson": 900, "iscurrentversion": false, "datastatus": "0"},
                               {"id": 102, "globalperson": 901, "iscurrentversion": false, "datastatus": "1"},
                               {"id": 105, "globalperson": 901, "iscurrentversion": true, "datastatus": "1"}],
             "hrpi_empentrel": [{"id": 50, "employee": 100, "ishired": true, "iscurrentdata": false},
                                {"id": 51, "employee": 100, "ishired": true, "iscurrentdata": true},
                                {"id": 52, "employee": 101, "ishired": false, "iscurrentdata": false}]}"""));
        // Id 100 returns both records of global person 900, including 101, which is neither
        // current nor in status 1, while 102, not the current version, returns nothing of global
        // person 901.
        assertEquals(List.of(100L, 101L), Arrays.stream(BlacklistUtils.getAllEmployees(Set.of(100L, 102L)))
                .map(e -> e.getLong("id")).sorted().collect(Collectors.toList()));
        // Only row 50 is returned: row 51 is flagged as current data, and row 52 is not hired.
        assertEquals(List.of(50L), BlacklistUtils.getOnBoardEmployee(List.of(100L, 101L)).stream()
                .map(e -> e.getLong("id")).collect(Collectors.toList()));
    }

    @Test
    void formIsShownWithItsParameters() {
        Store.reset();
        // The empty target key is recorded as null when the form is shown.
        FormShowParameter parameter = BlacklistUtils.showFormParam(ShowType.Modal, "hpfs_blacklistedit", Map.of("id", 1L), "");
        CloseCallBack callBack = new CloseCallBack("Plugin", "closeEdit");
        BlacklistUtils.showForm(parameter, new FormView(), callBack);
        // showForm attaches the given callback to the parameter.
        assertSame(callBack, parameter.getCloseCallBack());
        // The form recorder holds the form id, show type, target key and custom parameters of each
        // shown form.
        Map<?, ?> shown = (Map<?, ?>) Recorder.of("form").get(0);
        assertEquals("hpfs_blacklistedit", shown.get("formId"));
        assertEquals(ShowType.Modal, shown.get("showType"));
        assertNull(shown.get("targetKey"));
        assertEquals(Map.of("id", 1L), shown.get("customParams"));
    }
}
