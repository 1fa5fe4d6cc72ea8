// Stand-in of the platform class kd.sdk.hr.hpfs.utils.ChgUtils: change-record helpers; operations hand on to OperationServiceHelper.
package kd.sdk.hr.hpfs.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;
import kd.sdk.hr.hpfs.business.internal.Repository.FileMapManagerRepository;
import standin.Json;
import standin.Meta;

public class ChgUtils {

    public static OperationResult executeOperate(Object[] pks, String entityNumber, String operationKey) {
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, pks, OperateOption.create());
    }

    public static OperationResult executeOperate(DynamicObject[] objects, String operationKey) {
        String entityNumber = objects.length == 0 ? null : objects[0].getDataEntityType().getName();
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, objects, OperateOption.create());
    }

    /** The privacy fields per entity ({"entity": ["field", ...]}), stored as hpfs_devconfig "privacyprop"; none gives "{}". */
    public static String getPrivacyPropJson() {
        DynamicObject config = new HRBaseServiceHelper("hpfs_devconfig").queryOriginalOne("largebusinessvalue_tag",
                new QFilter[]{new QFilter("businesskey", "=", "privacyprop")});
        String json = config == null ? null : config.getString("largebusinessvalue_tag");
        return json == null || json.trim().isEmpty() ? "{}" : json;
    }

    /** Writes the object's before-image (JSON, privacy fields left out) to the parameter row and returns it. */
    public static String setDataBefore(DynamicObject entryRow, DynamicObject data, String privacyPropJson) {
        String dataBefore = dataImage(data, privacyPropJson);
        entryRow.set("paramdatabefore_tag", dataBefore);
        return dataBefore;
    }

    /** Fills a change-record parameter row: entity, change mode, before/after ids and images, models. */
    public static void buildChgRecordEntry(DynamicObject entryRow, String chgMode, String entityNumber, DynamicObject before,
            DynamicObject after, String dataBefore, String employeeModel, String timelineModelType, String privacyPropJson) {
        entryRow.set("paramchgentity", entityNumber);
        entryRow.set("paramchgmode", chgMode);
        entryRow.set("paramidbefore", before == null ? 0L : before.getLong("id"));
        entryRow.set("paramidafter", after == null ? 0L : after.getLong("id"));
        if (dataBefore != null) {
            entryRow.set("paramdatabefore_tag", dataBefore);
        }
        entryRow.set("paramdataafter_tag", after == null ? null : dataImage(after, privacyPropJson));
        entryRow.set("paramempmodel", employeeModel);
        entryRow.set("paramtimelinetype", timelineModelType);
    }

    /**
     * Applies the file mapping's rows for the target's entity (entryentity.targetentity) to the target:
     * each sub-entry row with writepersoninfo copies the bill field (sourcefieldtag) to the target field
     * (targetfieldnew.number) when both exist. A target field the entity lacks is an attachment panel:
     * for a new target (not isOld) it adds a type "0" row to attParamEntry, bill panel to target panel.
     */
    public static void processTargetEntityMapping(DynamicObject bill, DynamicObject target, DynamicObject fileMapping,
            DynamicObjectCollection attParamEntry, boolean isOld) {
        if (fileMapping == null) {
            return;
        }
        String targetEntity = target.getDataEntityType().getName();
        for (DynamicObject entry : fileMapping.getDynamicObjectCollection("entryentity")) {
            if (!targetEntity.equals(entry.getString("targetentity.id"))) {
                continue;
            }
            for (DynamicObject sub : entry.getDynamicObjectCollection("subentryentity")) {
                String billField = sub.getString("sourcefieldtag");
                String targetField = sub.getString("targetfieldnew.number");
                if (!sub.getBoolean("writepersoninfo") || billField == null || billField.isEmpty()
                        || targetField == null || targetField.isEmpty()) {
                    continue;
                }
                if (target.containsProperty(targetField)) {
                    if (bill.containsProperty(billField)) {
                        target.set(targetField, bill.get(billField));
                    }
                } else if (!isOld) {
                    DynamicObject att = attParamEntry.addNew();
                    att.set("attsrcctrltype", "0");
                    att.set("attsrcctrlnum", billField);
                    att.set("attsrcentitynum", bill.getDataEntityType().getName());
                    att.set("attsrcentityid", bill.getString("id"));
                    att.set("atttarentitynum", targetEntity);
                    att.set("atttarentityid", target.getString("id"));
                    att.set("atttarctrlnum", targetField);
                }
            }
        }
    }

    /** The file mapping of each bill's change action (affaction.filemapping), keyed by action id. */
    public static Map<Long, DynamicObject> batchGetBillFileMapManager(List<DynamicObject> bills) {
        Set<Long> actionIds = bills.stream().filter(bill -> bill != null).map(bill -> bill.getLong("affaction.id"))
                .filter(id -> id != 0L).collect(Collectors.toSet());
        Map<Long, DynamicObject> result = new HashMap<>(16);
        if (actionIds.isEmpty()) {
            return result;
        }
        DynamicObject[] actions = new HRBaseServiceHelper("hpfs_chgaction").queryOriginalArray("id,filemapping",
                new QFilter[]{new QFilter("id", "in", actionIds)});
        Map<Long, DynamicObject> mappings = FileMapManagerRepository.queryByIds(
                Arrays.stream(actions).map(action -> action.getLong("filemapping")).collect(Collectors.toSet()), null);
        for (DynamicObject action : actions) {
            DynamicObject mapping = mappings.get(action.getLong("filemapping"));
            if (mapping != null) {
                result.put(action.getLong("id"), mapping);
            }
        }
        return result;
    }

    /** The object's values as JSON (references as pks, dates as text), without entries and the entity's privacy fields. */
    private static String dataImage(DynamicObject data, String privacyPropJson) {
        Map<String, Object> image = new LinkedHashMap<>((Map<String, Object>) Json.plain(data));
        image.values().removeIf(value -> value instanceof Collection);
        JSONObject privacy = JSON.parseObject(privacyPropJson == null || privacyPropJson.isEmpty() ? "{}" : privacyPropJson);
        List<String> fields = privacy.getJSONArray(data.getDataEntityType().getName()) == null ? null
                : privacy.getJSONArray(data.getDataEntityType().getName()).toJavaList(String.class);
        if (fields != null) {
            fields.forEach(field -> image.remove(field.toLowerCase(Locale.ROOT)));
        }
        return JSON.toJSONString(image);
    }

    /** Deletes the person-flow rows (hpfs_personflow) of the change records. */
    public static void deletePersonFlow(DynamicObject[] chgRecords) {
        Object[] ids = Arrays.stream(chgRecords).map(record -> record.getLong("id")).toArray();
        new HRBaseServiceHelper("hpfs_personflow").deleteByFilter(new QFilter[]{new QFilter("chgrecord", "in", Arrays.asList(ids))});
    }

    /**
     * Saves a person-flow row for each hpfs_personflow entry of the records (id = idafter, depemp = idbefore),
     * with the record's action, category, bill and effective time and the given exception status; the
     * person and org references are left for the completion.
     */
    public static OperationResult savePersonFlowWithoutLoadReference(List<DynamicObject> chgRecords, String exceptionStatus) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hpfs_personflow");
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject record : chgRecords) {
            for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
                if (!"hpfs_personflow".equals(entry.getString("chgentity.number"))) {
                    continue;
                }
                DynamicObject row = helper.generateEmptyDynamicObject();
                row.set("id", entry.getLong("idafter"));
                row.set("creator", record.get("creator"));
                row.set("flowtime", record.getDate("effecttime"));
                row.set("chgaction", record.get("chgaction"));
                row.set("chgcategory", record.get("chgcategory"));
                row.set("chgrecord", record.getLong("id"));
                row.set("depemp", entry.getLong("idbefore"));
                row.set("billsource", record.get("billsource"));
                row.set("bill", record.get("bill"));
                row.set("flowtype", entry.getString("flowtype"));
                row.set("exceptionstatus", exceptionStatus);
                rows.add(row);
            }
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        if (!rows.isEmpty()) {
            helper.save(rows);
        }
        return result;
    }

    /** Entity number to the entity it inherits from ("" when none); unknown entities are left out. */
    public static Map<String, String> getEntityAndClassify(List<String> entityNumbers) {
        Map<String, String> result = new HashMap<>(16);
        for (String number : entityNumbers) {
            Meta.EntityMeta meta = Meta.entity(number);
            if (meta != null) {
                result.put(number, meta.inherit == null ? "" : meta.inherit);
            }
        }
        return result;
    }

    /** Entity number to its timeline model type: INTERRUPTION_OVERLAP ("3") for entities with startdate and enddate, else "". */
    public static Map<String, String> getTimelineModelTypeMap(Set<String> entityNumbers) {
        Map<String, String> result = new HashMap<>(16);
        for (String number : entityNumbers) {
            Meta.EntityMeta meta = Meta.entity(number);
            if (meta != null) {
                result.put(number, meta.field("startdate") != null && meta.field("enddate") != null
                        ? TimelineModelTypeEnum.INTERRUPTION_OVERLAP.getType() : "");
            }
        }
        return result;
    }
}
