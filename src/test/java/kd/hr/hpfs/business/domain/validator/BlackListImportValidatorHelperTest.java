/*
 * Runs BlackListImportValidatorHelper.validate over imported blacklist rows and checks both which
 * rows stay in the passed list and what is logged. The row helper wraps each row's values under
 * the hpfs_blacklist key and tags them with their Excel index. validate removes in-file duplicates
 * from the list itself and logs every problem with the row's start index. The log is read back
 * from Recorder under importlog as "start:msg" strings in the order written. The stored blacklist
 * holds an active record BL-1 with phone and ID card, and an inactive record BL-3.
 */
package kd.hr.hpfs.business.domain.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Recorder;
import standin.Store;

class BlackListImportValidatorHelperTest {

    /**
     * Start index, end index and $excelIndex all carry the same number, so a log entry's start and
     * a surviving row's $excelIndex both name the Excel row.
     */
    private static ImportBillData row(int index, String json) {
        JSONObject values = JSON.parseObject(json);
        values.put("$excelIndex", index);
        ImportBillData data = new ImportBillData();
        data.setData(new JSONObject(Map.of("hpfs_blacklist", values)));
        data.setSheetName("Sheet1");
        data.setStartIndex(index);
        data.setEndIndex(index);
        return data;
    }

    @Test
    void rowsAreCheckedAgainstTheFileAndTheStoredBlacklist() {
        Store.reset();
        Host.seed(JSON.parseObject("""
            {"bos_user": [{"id": 7, "name": "Li Lei"}], "hpfs_toreason": [{"id": 21, "name": "Misconduct"}],
             "haos_adminorghrf7": [{"id": 501, "name": "HQ"}], "hbss_credentialstype": [{"id": 1010}],
             "hrpi_blacklist": [{"number": "BL-1", "name": "Zhang San", "phone": "+86-13800138000", "email": "zs@x.cn",
               "toreason": 21, "businessstatus": "1", "adminororg": 501, "creator": 7, "createtime": "2024-03-01 09:30:00",
               "entryentity": [{"cardtype": 1010, "cardnumber": "11010519491231002X"}]},
              {"number": "BL-3", "name": "Wang Wu", "email": "ww@x.cn", "businessstatus": "0"}]}"""));
        // Row 10 is listed before row 9, and the expected surviving list keeps that list order, so
        // rows are kept in list order rather than sorted by index.
        List<ImportBillData> rows = new ArrayList<>(List.of(
                row(3, "{'name': 'Zhang San', 'locationcode': '86', 'phonecode': '13800138000', 'email': 'a@x.cn'}"),
                row(4, "{'name': 'Zhang San', 'locationcode': '+86', 'phonecode': '13800138000', 'email': 'b@x.cn'}"),
                row(5, "{'name': 'Li Si', 'cardtypeimport': {'id': 1010}, 'cardnumberimport': '110105194912310021', 'email': 'l@x.cn'}"),
                row(6, "{'name': 'Li Si', 'cardtypeimport': {'id': 1010}, 'cardnumberimport': '110105194912310021', 'email': 'k@x.cn'}"),
                row(7, "{'name': 'Wang Er'}"),
                row(8, "{'name': 'Zhang San', 'cardtypeimport': {'id': 1010}, 'cardnumberimport': '11010519491231002X', 'email': 'c@x.cn'}"),
                row(10, "{'name': 'Wang Er', 'locationcode': '86', 'phonecode': '13900139000'}"),
                row(9, "{'name': 'Zhao Jiu', 'email': '" + "x".repeat(51) + "', 'locationcode': '86', 'phonecode': '" + "1".repeat(27) + "'}"),
                row(11, "{'name': 'Wang Wu', 'email': 'ww@x.cn'}")));
        BlackListImportValidatorHelper validator = new BlackListImportValidatorHelper();
        // Row 4 is a duplicate of row 3 by phone even though their location codes are '86' and
        // '+86', so a leading plus is not what tells phones apart. Rows 7 and 10 share a name but
        // are not duplicates, so a name alone never makes a duplicate.
        validator.validate(rows, new ImportLog());

        // in-file duplicates (by phone, by card) are logged with the earlier row and removed; two rows
        // without email are no duplicates
        assertEquals(List.of(3, 5, 7, 8, 10, 9, 11), rows.stream()
                .map(r -> r.getData().getJSONObject("hpfs_blacklist").getIntValue("$excelIndex")).collect(Collectors.toList()));
        List<String> log = Recorder.of("importlog").stream()
                .map(o -> ((Map<?, ?>) o).get("start") + ":" + ((Map<?, ?>) o).get("msg")).collect(Collectors.toList());
        // Eight entries: two in-file duplicates, two matches with BL-1, a bad ID card, a row
        // without any contact data, and two separate length errors for row 9.
        assertEquals(8, log.size());
        assertEquals("4:与源文件第3行数据重复，请检查。", log.get(0));
        // Row 6 gets only its duplicate entry and no format error like row 5's, so a removed
        // duplicate is not checked any further.
        assertEquals("6:与源文件第5行数据重复，请检查。", log.get(1));
        // The message fills in BL-1's number plus the names behind its reason 21, organisation 501
        // and creator 7, and its create time. The missing remark shows as a blank between the
        // full-width punctuation.
        String stored = "检测到该人员已经在黑名单中，无需重复添加。（黑名单编码：BL-1；加入原因：Misconduct；备注： ；"
                + "黑名单管理组织：HQ，添加人：Li Lei；加入时间：2024-03-01 09:30:00）。";
        // Row 3 matches BL-1 by phone: location code 86 with number 13800138000 against the stored
        // '+86-13800138000'.
        assertEquals("3:" + stored, log.get(2));
        // Row 5 uses card type 1010 with an 18-digit number that is reported as malformed, so it
        // never reaches the stored-blacklist match.
        assertEquals("5:身份证格式不正确。", log.get(3));
        // Row 7 carries only a name; row 10, with the same name, passes this check because it has
        // a phone.
        assertEquals("7:联系电话、邮箱、证件信息至少填写一项。", log.get(4));
        // Row 8 matches BL-1 by card type 1010 and the same card number, although its email
        // differs from every stored one.
        assertEquals("8:" + stored, log.get(5));
        assertTrue(log.get(6).startsWith("9:邮箱地址的长度不能超过50个字符"));
        // The local number alone has 27 digits, under the limit of 30, so the checked length must
        // count more than the local number.
        assertTrue(log.get(7).startsWith("9:电话号码的长度不能超过30位"));
        // the stored Wang Wu record is inactive, so row 11 passes
        assertTrue(log.stream().noneMatch(line -> line.startsWith("11:")));
    }
}
