/*
 * Validates the rows of a blacklist spreadsheet import and writes each problem to the import log
 * against the row's sheet and index range. First, rows that repeat an earlier row in the same file
 * are logged and removed from the caller's list. One query then loads the stored blacklist records
 * whose names match the remaining rows. Each surviving row is checked in turn for contact and ID
 * completeness, ID number format, email and phone length, and a match with a stored record. The
 * phone key ("+code-number") and the card key ("typeId-number") are built the same way in every
 * check, so in-file and stored values compare equal.
 */
package kd.hr.hpfs.business.domain.validator;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.domain.utils.CommonServiceUtil;
import kd.hr.hpfs.business.infrastructure.client.hrpi.HRPIBlackListRepository;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

/**
 * 黑名单单据导入校验帮助类
 *
 */
public class BlackListImportValidatorHelper extends AbstractValidateHandler {
    /**
     * Logs any exception raised while one row is being checked, so that a single bad row does not
     * stop the rest.
     */
    private static final Log LOG = LogFactory.getLog(BlackListImportValidatorHelper.class);

    /**
     * Places this handler at the AFTER position of the framework's validator ordering.
     */
    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.AFTER;
    }

    /**
     * Removing in-file duplicates comes first, because it shrinks billDataList and so decides
     * which rows reach the name query and the per-row checks.
     */
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        //excel内校验
        excelRepeatData(billDataList, importLog);

        //批量查询黑名单数据用于校验去重
        Set<String> names = billDataList.stream()
                .map(o -> o.getData().getJSONObject("hpfs_blacklist").getString("name")).collect(Collectors.toSet());
        // An "in" filter over the distinct names fetches every candidate record in one query. The
        // records match by name only; phone, card and email matching happens later, per row.
        QFilter nameFilter = new QFilter("name", "in", names);
        // The returned array is shared by all rows and regrouped by name inside
        // dataDuplicateValidate.
        DynamicObject[] dynamicObjects = HRPIBlackListRepository.getInstance()
                .queryByFilter("", new QFilter[]{nameFilter});

        // The checks only write log messages and never stop at the first one, so one row can
        // collect several errors.
        for (ImportBillData importBillData : billDataList) {
            // The exception's message becomes that row's error, and the loop moves on to the next
            // row.
            try {
                //证件相关校验
                cardAboutValidate(importBillData, importLog);
                //手机号验证
                phoneFormatValidate(importBillData, importLog);
                // 数据重复校验
                dataDuplicateValidate(importBillData, importLog, dynamicObjects);
            } catch (Exception exe) {
                LOG.error("BlackListImportValidatorHelper.validate.exception", exe);
                importLog.writeRowLog(importBillData.getSheetName(),
                        importBillData.getStartIndex(),
                        importBillData.getEndIndex(),
                        exe.getMessage());
            }
        }
    }


    /**
     * Later rows are tested against earlier ones with the same name: by phone, then by card type
     * and number, then by email. On the first match the later row is logged and removed. Example:
     * rows 3 and 7 are both named A with phone +86-123, so row 7 gets "duplicate of row 3" and is
     * dropped, and row 3 stays.
     */
    private void excelRepeatData(List<ImportBillData> billDataList, ImportLog importLog) {
        // The explicit iterator lets the current row be removed mid-loop. The inner loops see the
        // list as it stands, so a row already removed is no longer a comparison target.
        Iterator<ImportBillData> iterator = billDataList.listIterator();
        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();

            // Once any check finds a match, this flag skips the remaining checks for the row and
            // marks it for removal.
            AtomicBoolean canRemove = new AtomicBoolean(false);
            JSONObject billData = getBillData(next);
            String name = String.valueOf(billData.get("name"));
            // Unboxed to int, so every row must carry $excelIndex.
            int excelIndex = billData.getInteger("$excelIndex");

            Object locationCode = billData.get("locationcode");
            Object phoneCode = billData.get("phonecode");
            // Phones are compared only when both the location code and the number are present.
            if (!HRObjectUtils.isEmpty(locationCode) && !HRObjectUtils.isEmpty(phoneCode)) {
                // The prefix is normalised, so "86" and "+86" give the same key.
                String phone = assemblePhoneWithLocationCode(billData);
                for (ImportBillData importBillData : billDataList) {
                    JSONObject compareBill = getBillData(importBillData);
                    String compareName = String.valueOf(compareBill.get("name"));
                    int compareExcelIndex = compareBill.getInteger("$excelIndex");
                    // Only rows with a lower excel index count, which keeps the first occurrence
                    // and excludes the row itself.
                    if (HRStringUtils.equals(compareName, name) && excelIndex > compareExcelIndex) {
                        Object compareLocationCode = compareBill.get("locationcode");
                        Object comparePhoneCode = compareBill.get("phonecode");
                        if (!HRObjectUtils.isEmpty(compareLocationCode) && !HRObjectUtils.isEmpty(comparePhoneCode)) {
                            String comparePhone = assemblePhoneWithLocationCode(compareBill);
                            if (HRStringUtils.equals(phone, comparePhone)) {
                                // The message cites the earlier row's index, not the current one.
                                String tip = String.format(Locale.ROOT, ResManager.loadKDString("与源文件第%1$s行数据重复，请检查。", "BlackListImportValidatorHelper_11", "hr-hpfs-business", new Object[0]), compareExcelIndex);
                                importLog.writeRowLog(next.getSheetName(),
                                        next.getStartIndex(),
                                        next.getEndIndex(),
                                        excelIndex,
                                        tip);
                                canRemove.set(true);
                                // One earlier match is enough to condemn the row.
                                break;
                            }
                        }
                    }
                }
            }

            Object cardnumber = billData.get("cardnumberimport");
            Object cardTypeObj = billData.get("cardtypeimport");
            // The card comparison runs only when the phone comparison found nothing.
            if (!canRemove.get() && !HRObjectUtils.isEmpty(cardTypeObj) && !HRObjectUtils.isEmpty(cardnumber)) {
                // Key format is type id, "-", then number; for example, id 5 with number X1 gives
                // "5-X1". The same format is used for stored entries.
                String cardString = ((JSONObject) cardTypeObj).get("id") + "-" + cardnumber;
                for (ImportBillData importBillData : billDataList) {
                    JSONObject compareBill = getBillData(importBillData);
                    String compareName = String.valueOf(compareBill.get("name"));
                    int compareExcelIndex = compareBill.getInteger("$excelIndex");
                    if (HRStringUtils.equals(compareName, name) && excelIndex > compareExcelIndex) {
                        Object compareCardTypeObj = compareBill.get("cardtypeimport");
                        Object compareCardNum = compareBill.get("cardnumberimport");
                        if (!HRObjectUtils.isEmpty(compareCardNum) && !HRObjectUtils.isEmpty(compareCardTypeObj)) {
                            String compareCardString = ((JSONObject) compareCardTypeObj).get("id") + "-" + compareCardNum;
                            if (HRStringUtils.equals(cardString, compareCardString)) {
                                String tip = String.format(Locale.ROOT, ResManager.loadKDString("与源文件第%1$s行数据重复，请检查。", "BlackListImportValidatorHelper_11", "hr-hpfs-business", new Object[0]), compareExcelIndex);
                                importLog.writeRowLog(next.getSheetName(),
                                        next.getStartIndex(),
                                        next.getEndIndex(),
                                        excelIndex,
                                        tip);
                                canRemove.set(true);
                                break;
                            }
                        }
                    }
                }
            }

            // Email is compared in its string form; a row without one is not compared.
            String email = billData.getString("email");
            if (!canRemove.get() && !HRObjectUtils.isEmpty(email)) {
                for (ImportBillData importBillData : billDataList) {
                    JSONObject compareBill = getBillData(importBillData);
                    String compareName = String.valueOf(compareBill.get("name"));
                    int compareExcelIndex = compareBill.getInteger("$excelIndex");
                    if (HRStringUtils.equals(compareName, name) && excelIndex > compareExcelIndex) {
                        String compareEmail = String.valueOf(compareBill.get("email"));
                        // Exact, case-sensitive comparison.
                        if (email.equals(compareEmail)) {
                            String tip = String.format(Locale.ROOT, ResManager.loadKDString("与源文件第%1$s行数据重复，请检查。", "BlackListImportValidatorHelper_11", "hr-hpfs-business", new Object[0]), compareExcelIndex);
                            importLog.writeRowLog(next.getSheetName(),
                                    next.getStartIndex(),
                                    next.getEndIndex(),
                                    excelIndex,
                                    tip);
                            canRemove.set(true);
                            break;
                        }
                    }
                }
            }

            // Removal happens after all three checks. It keeps the row out of the name query, the
            // per-row checks, and any later comparisons in this loop.
            if (canRemove.get()) {
                iterator.remove();
            }
        }
    }

    /**
     * Runs two independent checks, completeness and ID format, and either or both may log.
     */
    private void cardAboutValidate(ImportBillData importBillData, ImportLog importLog) {
        JSONObject billData = getBillData(importBillData);
        Object locationCode = billData.get("locationcode");
        Object email = billData.get("email");
        Object cardnumber = billData.get("cardnumberimport");
        Object phoneCode = billData.get("phonecode");
        Object cardTypeObj = billData.get("cardtypeimport");
        //校验联系电话、邮箱、证件信息至少填写一项
        if (HRObjectUtils.isEmpty(email)
                && HRObjectUtils.isEmpty(cardnumber)
                && HRObjectUtils.isEmpty(cardTypeObj)
                && HRObjectUtils.isEmpty(locationCode)
                && HRObjectUtils.isEmpty(phoneCode)) {
            // A card type without a number, or a location code without a phone code, still counts
            // as filled; pairs are not required to be complete here.
            String errMsg = ResManager.loadKDString("联系电话、邮箱、证件信息至少填写一项。",
                    "BlackListImportValidatorHelper_9", "hr-hpfs-business", new Object[0]);
            importLog.writeRowLog(importBillData.getSheetName(),
                    importBillData.getStartIndex(),
                    importBillData.getEndIndex(),
                    errMsg);
        }

        //证件格式校验
        String checkResult = checkIdFormat(cardTypeObj, cardnumber);
        // checkIdFormat signals success with an empty string, so any text returned is the error to
        // log.
        if (HRStringUtils.isNotEmpty(checkResult)) {
            importLog.writeRowLog(importBillData.getSheetName(),
                    importBillData.getStartIndex(),
                    importBillData.getEndIndex(),
                    checkResult);
        }
    }

    /**
     * Checks the email length, then the length of the assembled phone.
     */
    private void phoneFormatValidate(ImportBillData importBillData, ImportLog importLog) {
        JSONObject billData = getBillData(importBillData);
        // Counts UTF-16 chars: 50 passes and 51 fails.
        if (String.valueOf(billData.get("email")).toCharArray().length > 50) {
            String errMsg = ResManager.loadKDString("邮箱地址的长度不能超过50个字符，请修改后再试。",
                    "BlackListImportValidatorHelper_8",
                    "hr-hpfs-business", new Object[0]);
            importLog.writeRowLog(importBillData.getSheetName(),
                    importBillData.getStartIndex(),
                    importBillData.getEndIndex(),
                    errMsg);
        }

        Object locationCode = billData.get("locationcode");
        Object phoneCode = billData.get("phonecode");
        // Rows with no phone parts at all skip the phone checks.
        if (HRObjectUtils.isEmpty(locationCode) && HRObjectUtils.isEmpty(phoneCode)) {
            return;
        }
        String phone = assemblePhoneWithLocationCode(billData);
        // The limit includes the added "+" and "-": location 86 plus a 27-digit number gives 4 +
        // 27 = 31 chars, which is rejected.
        if (phone.toCharArray().length > 30) {
            String errMsg = ResManager.loadKDString("电话号码的长度不能超过30位，请修改后再试。",
                    "BlackListImportValidatorHelper_7",
                    "hr-hpfs-business", new Object[0]);
            importLog.writeRowLog(importBillData.getSheetName(),
                    importBillData.getStartIndex(),
                    importBillData.getEndIndex(),
                    errMsg);
        }

        boolean phoneCheckResult = true;
        if (!phoneCheckResult) {
            String errMsg = ResManager.loadKDString("手机号码格式错误，请检查。", "BlackListImportValidatorHelper_3", "hr-hpfs-business", new Object[0]);
            importLog.writeRowLog(importBillData.getSheetName(),
                    importBillData.getStartIndex(),
                    importBillData.getEndIndex(),
                    errMsg);
        }
    }

    /**
     * Checks the row against stored records with the same name, by phone, then card, then email.
     * It returns after the first match, so each row gets at most one "already blacklisted"
     * message.
     */
    private void dataDuplicateValidate(ImportBillData importBillData, ImportLog importLog, DynamicObject[] dynamicObjects) {
        // The grouping is rebuilt on every call, once per row.
        Map<String, List<DynamicObject>> nameMap = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dy -> dy.getString("name")));

        JSONObject billData = getBillData(importBillData);
        String name = String.valueOf(billData.get("name"));

        List<DynamicObject> dyList = nameMap.get(name);
        // A name with no stored record ends the check here.
        if (CollectionUtils.isEmpty(dyList)) {
            return;
        }

        Object locationCode = billData.get("locationcode");
        Object phoneCode = billData.get("phonecode");
        if (!HRObjectUtils.isEmpty(locationCode) && !HRObjectUtils.isEmpty(phoneCode)) {
            String phone = assemblePhoneWithLocationCode(billData);
            // The stored phone must be in the same "+code-number" form to match exactly.
            DynamicObject phoneValid = dyList.stream().filter(o -> o.getString("phone").equals(phone)).findFirst().orElse(null);
            if (Objects.nonNull(phoneValid)) {
                printUniqueError(importBillData, importLog, phoneValid);
                return;
            }
        }

        Object cardnumber = billData.get("cardnumberimport");
        Object cardTypeObj = billData.get("cardtypeimport");
        if (!HRObjectUtils.isEmpty(cardTypeObj) && !HRObjectUtils.isEmpty(cardnumber)) {

            // The card keys come from the entry rows of every same-name record. If two records
            // share a key, the later one overwrites the earlier and is the one reported.
            Map<String, DynamicObject> cardMap = new HashMap<>(16);

            for (DynamicObject dy : dyList) {
                DynamicObjectCollection entry = dy.getDynamicObjectCollection("entryentity");
                for (DynamicObject en : entry) {
                    cardMap.put(en.getString("cardtype.id") + "-" + en.getString("cardnumber"), dy);
                }
            }

            // Built the same way as the stored keys above, so equal type and number hit the map.
            String cardString = ((JSONObject) cardTypeObj).get("id") + "-" + cardnumber;
            DynamicObject cardValid = cardMap.get(cardString);
            if (Objects.nonNull(cardValid)) {
                printUniqueError(importBillData, importLog, cardValid);
                return;
            }
        }

        String email = String.valueOf(billData.get("email"));
        if (!HRObjectUtils.isEmpty(email)) {
            // Reports the first same-name record whose email is exactly equal.
            DynamicObject emailValid = dyList.stream().filter(o -> o.getString("email").equals(email)).findFirst().orElse(null);
            if (Objects.nonNull(emailValid)) {
                printUniqueError(importBillData, importLog, emailValid);
            }
        }
    }

    /**
     * Fills the localized message's six positional placeholders from the matched record: number,
     * reason name, detail, admin org name, creator name and creation time.
     */
    private void printUniqueError(ImportBillData importBillData, ImportLog importLog, DynamicObject matchedRecord) {
        String reasonDetail = matchedRecord.getString("reasondetail");
        // A blank reason detail becomes a single space, so its placeholder never prints empty.
        String errMsg = String.format(Locale.ROOT, ResManager.loadKDString("检测到该人员已经在黑名单中，无需重复添加。（黑名单编码：%1$s；加入原因：%2$s；备注：%3$s；黑名单管理组织：%4$s，添加人：%5$s；加入时间：%6$s）。",
                        "BlackListImportValidatorHelper_10", "hr-hpfs-business", new Object[0]),
                matchedRecord.getString("number"),
                matchedRecord.getString("toreason.name"), HRStringUtils.isEmpty(reasonDetail) ? " " : reasonDetail,
                matchedRecord.getString("adminororg.name"),
                matchedRecord.getString("creator.name"),
                DateUtils.dateToString((Date) matchedRecord.get("createtime"), DatePattern.YYYY_MM_DD_HH_MM_SS));
        // Written without an excel index, unlike the in-file duplicate messages.
        importLog.writeRowLog(importBillData.getSheetName(),
                importBillData.getStartIndex(),
                importBillData.getEndIndex(),
                errMsg);
    }

    /**
     * Only a JSONObject card type whose id reads "1010", with a non-empty number, is checked by
     * validIdentityCardNo. Every other case returns "", meaning no error.
     */
    private String checkIdFormat(Object cardType, Object cardNumber) {
        if (!HRObjectUtils.isEmpty(cardType) && cardType instanceof JSONObject && "1010".equals(String.valueOf(((JSONObject) cardType).get("id")))) {
            if (!HRObjectUtils.isEmpty(cardNumber)) {
                if (!CommonServiceUtil.validIdentityCardNo(null, "CN01", String.valueOf(cardNumber))) {
                    return ResManager.loadKDString("身份证格式不正确。", "BlackListImportValidatorHelper_6", "hr-hpfs-business", new Object[0]);
                }
            }
        }
        return "";
    }

    /**
     * All row fields sit under the "hpfs_blacklist" key of the row data, and every check reads
     * from this nested object.
     */
    private JSONObject getBillData(ImportBillData importBillData) {
        JSONObject jsonObject = importBillData.getData();
        return jsonObject.getJSONObject("hpfs_blacklist");
    }

    /**
     * Example: location "86" and number "13800000000" give "+86-13800000000", and "+86" gives the
     * same string.
     */
    private String assemblePhoneWithLocationCode(JSONObject billData) {
        String locationCode = String.valueOf(billData.get("locationcode"));
        String phoneCode = String.valueOf(billData.get("phonecode"));
        return locationCode.startsWith("+") ? locationCode + "-" + phoneCode : "+" + locationCode + "-" + phoneCode;
    }
}
