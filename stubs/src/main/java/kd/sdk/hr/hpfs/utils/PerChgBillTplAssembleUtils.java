// Stand-in of the platform class kd.sdk.hr.hpfs.utils.PerChgBillTplAssembleUtils: fills a change record's entries from a bill's before/after fields.
package kd.sdk.hr.hpfs.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgFlowTypeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import standin.Meta;

/**
 * Bill fields per part: bb_X_tid (before, reference), ba_X_tid (after id), ba_X_chgtype (change mode, empty = unchanged)
 * for X = em (hrpi_employee), e (hrpi_empentrel: the employee's current one), a (hrpi_assignment),
 * po (hrpi_empposorgrel, ba_po_tid a reference) and de (hrpi_depemp, optional). A new part takes the next pre-generated id.
 */
public class PerChgBillTplAssembleUtils {

    public static void processEmpChgType(DynamicObject bill, DynamicObject chgRecord, Map<Long, DynamicObject> empMap,
            List<Long> newEmpIds, DynamicObject fileMapping, String privacyPropJson) {
        long before = bill.getLong("bb_em_tid.id");
        long after = newId(bill, "ba_em_chgtype", "ba_em_tid", newEmpIds);
        if (addEntry(chgRecord, "hrpi_employee", mode(bill, "ba_em_chgtype"), before, after) && empMap.get(before) != null) {
            long person = empMap.get(before).getLong("person.id");
            addEntry(chgRecord, "hrpi_person", ChgModeEnum.UNCHANGED.getChgMode(), person, person);
        }
    }

    public static void processEmpEntRelChgType(DynamicObject bill, DynamicObject chgRecord, Map<Long, DynamicObject> empEntRelMap,
            Map<Long, List<DynamicObject>> empEntRelGroupMap, Map<Long, DynamicObject> chgCategoryMap, List<Long> newEmpEntRelIds,
            DynamicObject fileMapping, String privacyPropJson) {
        DynamicObject current = empEntRelMap.get(bill.getLong("bb_em_tid.id"));
        long before = current == null ? 0L : current.getLong("id");
        String mode = mode(bill, "ba_e_chgtype");
        long after = isNew(mode) && !newEmpEntRelIds.isEmpty() ? newEmpEntRelIds.remove(0) : before;
        addEntry(chgRecord, "hrpi_empentrel", mode, before, after);
    }

    public static void processAssignmentChgType(DynamicObject bill, DynamicObject chgRecord, boolean isEffect,
            Map<Long, DynamicObject> assignmentMap, Map<Long, Long> companyAreaMap, Map<Long, DynamicObject> hrBuMap,
            List<Long> newAssignmentIds, DynamicObject businessTypeDy, DynamicObject orgTypeDy,
            Map<Long, String> mainAssignmentNumberMap, DynamicObject fileMapping, String privacyPropJson) {
        long before = bill.getLong("bb_a_tid.id");
        long after = newId(bill, "ba_a_chgtype", "ba_a_tid", newAssignmentIds);
        String mode = mode(bill, "ba_a_chgtype");
        if (addEntry(chgRecord, "hrpi_assignment", mode, before, after)) {
            addParam(chgRecord, "hrpi_assignment", mode, after == 0L ? before : after);
        }
    }

    public static void processPoChgType(DynamicObject bill, DynamicObject chgRecord, boolean isEffect,
            DynamicObject[] empPosOrgRelByIds, DynamicObject[] empPosOrgRelByAssignIds, DynamicObject[] poAssignmentDys,
            DynamicObject fileMapping, DynamicObject orgTypeDy, DynamicObject posTypeDy, String privacyPropJson) {
        long before = bill.getLong("bb_po_tid.id");
        long after = bill.getLong("ba_po_tid.id");
        String mode = mode(bill, "ba_po_chgtype");
        if (!addEntry(chgRecord, "hrpi_empposorgrel", mode, before, after == 0L ? before : after)) {
            return;
        }
        long relation = after == 0L ? before : after;
        long assignment = Arrays.stream(empPosOrgRelByIds).filter(rel -> rel.getLong("id") == relation)
            .mapToLong(rel -> rel.getLong("assignment.id")).findFirst()
            .orElse(Arrays.stream(poAssignmentDys).filter(a -> a.getString("number").equals(bill.getString("ba_po_assignnum")))
                .mapToLong(a -> a.getLong("id")).findFirst().orElse(0L));
        addParam(chgRecord, "hrpi_empposorgrel", mode, assignment);
    }

    /** A relation ended by the bill (bb_po_chgtype "4") ends its charge persons. */
    public static void processChargePerson(DynamicObject bill, DynamicObject chgRecord, DynamicObject changeSource,
            DynamicObject[] latestEmpPosOrgRelDys, Map<String, DynamicObject> assignNumDyMapping,
            DynamicObject[] empPosByAssignIdList, DynamicObject[] chargePersons, String privacyPropJson) {
        if (!"4".equals(bill.getString("bb_po_chgtype"))) {
            return;
        }
        long relation = bill.getLong("bb_po_tid.id");
        Arrays.stream(chargePersons).filter(person -> person.getLong("empposorgrel.id") == relation)
            .forEach(person -> addEntry(chgRecord, "haos_chargeperson", ChgModeEnum.DELETE.getChgMode(),
                person.getLong("id"), person.getLong("id")));
    }

    /** A new department employee (ba_de_tid) is a flow in, the one it replaces (bb_de_tid) a flow out; each flow adds a person-flow entry. */
    public static void processPersonFlow(DynamicObject bill, DynamicObject chgRecord, String privacyPropJson) {
        if (!bill.containsProperty("bb_de_tid") || !bill.containsProperty("ba_de_tid")) {
            return;
        }
        long before = bill.getLong("bb_de_tid.id");
        long after = bill.getLong("ba_de_tid");
        if (after != 0L && after != before) {
            addFlow(chgRecord, ChgModeEnum.ADD_NEW.getChgMode(), before, after, after, ChgFlowTypeEnum.FLOW_IN.getFlowType());
            if (before != 0L) {
                addFlow(chgRecord, ChgModeEnum.UPDATE.getChgMode(), before, before, before, ChgFlowTypeEnum.FLOW_OUT.getFlowType());
            }
        } else if (before != 0L) {
            entryRow(chgRecord, "hrpi_depemp", ChgModeEnum.UNCHANGED.getChgMode(), before, before)
                .set("flowtype", ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType());
        }
    }

    /** Each row of a bill entry the mapping sends to a target entity (sourceentry "entry_...") is a new row there. */
    public static void processExtendEntry(DynamicObject bill, DynamicObject chgRecord, DynamicObject fileMapping,
            Map<String, String> entityAndClassify, Map<String, String> timelineModelTypeMap, String privacyPropJson) {
        for (DynamicObject item : mappingRows(fileMapping)) {
            String source = item.getString("sourceentry");
            if (source.startsWith("entry_") && !"entry_b_emppos".equals(source) && !"entry_a_emppos".equals(source)
                    && bill.containsProperty(source)) {
                String target = item.getString("targetentity.id");
                bill.getDynamicObjectCollection(source).forEach(row -> addEntry(chgRecord, target,
                    ChgModeEnum.ADD_NEW.getChgMode(), 0L, ORM.create().genLongId(target)));
            }
        }
    }

    /** The extended fields (sourceentry "n_extinfo_fields") change the employee's row of the target entity, or add one. */
    public static void processExtendFields(DynamicObject bill, DynamicObject chgRecord, DynamicObject fileMapping,
            Map<String, String> entityAndClassify, Map<String, String> timelineModelTypeMap, String privacyPropJson) {
        long employee = bill.getLong("ba_em_tid") != 0L ? bill.getLong("ba_em_tid") : bill.getLong("bb_em_tid.id");
        for (DynamicObject item : mappingRows(fileMapping)) {
            String target = item.getString("targetentity.id");
            if (!"n_extinfo_fields".equals(item.getString("sourceentry")) || target.isEmpty()
                    || Meta.entity(target) == null || Meta.entity(target).field("employee") == null) {
                continue;
            }
            DynamicObject row = new HRBaseServiceHelper(target).queryOne("id", new QFilter[]{new QFilter("employee", "=", employee)});
            if (row == null) {
                addEntry(chgRecord, target, ChgModeEnum.ADD_NEW.getChgMode(), 0L, ORM.create().genLongId(target));
            } else {
                addEntry(chgRecord, target, ChgModeEnum.UPDATE.getChgMode(), row.getLong("id"), row.getLong("id"));
            }
        }
    }

    /** Saves the ids the processors wrote into the bills (affrecord, new after ids). */
    public static void effectUpdateBillVID(DynamicObject[] bills) {
        Map<String, List<DynamicObject>> byType = Arrays.stream(bills)
            .collect(Collectors.groupingBy(bill -> bill.getDataEntityType().getName()));
        byType.forEach((type, list) -> new HRBaseServiceHelper(type).update(list.toArray(new DynamicObject[0])));
    }

    private static String mode(DynamicObject bill, String field) {
        String mode = bill.getString(field);
        return mode == null || mode.isEmpty() ? ChgModeEnum.UNCHANGED.getChgMode() : mode;
    }

    private static boolean isNew(String mode) {
        return ChgModeEnum.ADD_NEW.getChgMode().equals(mode);
    }

    /** The after id: a new id (written back to the bill) for a new part, else the bill's after id. */
    private static long newId(DynamicObject bill, String modeField, String afterField, List<Long> newIds) {
        if (isNew(mode(bill, modeField)) && !newIds.isEmpty()) {
            bill.set(afterField, newIds.remove(0));
        }
        return bill.getLong(afterField);
    }

    private static boolean addEntry(DynamicObject chgRecord, String entity, String mode, long before, long after) {
        return entryRow(chgRecord, entity, mode, before, after) != null;
    }

    private static DynamicObject entryRow(DynamicObject chgRecord, String entity, String mode, long before, long after) {
        long idAfter = after == 0L ? before : after;
        if (before == 0L && idAfter == 0L) {
            return null;
        }
        DynamicObject row = chgRecord.getDynamicObjectCollection("entryentity").addNew();
        row.set("chgentity", entity);
        row.set("chgmode", mode);
        row.set("idbefore", before);
        row.set("idafter", idAfter);
        row.set("vidbefore", before);
        row.set("vidafter", idAfter);
        return row;
    }

    private static void addFlow(DynamicObject chgRecord, String mode, long before, long after, long depEmp, String flowType) {
        entryRow(chgRecord, "hrpi_depemp", mode, before, after).set("flowtype", flowType);
        DynamicObject flow = entryRow(chgRecord, "hpfs_personflow", ChgModeEnum.ADD_NEW.getChgMode(), depEmp,
            ORM.create().genLongId("hpfs_personflow"));
        flow.set("flowtype", flowType);
    }

    private static void addParam(DynamicObject chgRecord, String entity, String mode, long assignment) {
        DynamicObject row = chgRecord.getDynamicObjectCollection("paramentry").addNew();
        row.set("paramchgentity", entity);
        row.set("paramchgmode", mode);
        row.set("paramassignment", assignment);
    }

    private static List<DynamicObject> mappingRows(DynamicObject fileMapping) {
        return fileMapping == null ? List.of() : fileMapping.getDynamicObjectCollection("entryentity");
    }
}
