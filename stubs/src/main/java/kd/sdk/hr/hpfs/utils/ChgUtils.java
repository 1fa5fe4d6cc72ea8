// Stand-in of the platform SDK class kd.sdk.hr.hpfs.utils.ChgUtils: change-record helpers; operations hand on to OperationServiceHelper.
package kd.sdk.hr.hpfs.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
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

    /** Entity number to its timeline model type: "3" (periods that may break off) for entities with startdate and enddate, else "". */
    public static Map<String, String> getTimelineModelTypeMap(Set<String> entityNumbers) {
        Map<String, String> result = new HashMap<>(16);
        for (String number : entityNumbers) {
            Meta.EntityMeta meta = Meta.entity(number);
            if (meta != null) {
                result.put(number, meta.field("startdate") != null && meta.field("enddate") != null ? "3" : "");
            }
        }
        return result;
    }
}
