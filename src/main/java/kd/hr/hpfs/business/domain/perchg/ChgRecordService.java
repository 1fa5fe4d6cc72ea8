/*
 * Builds and saves the change records ("hpfs_chgrecord") that describe personnel change bills.
 * Each assembly method runs in three stages. It collects ids and counts from every bill,
 * bulk-loads or pre-generates everything those ids point to, and then fills one change record per
 * bill by passing the bill, the record and those lookups to PerChgBillTplAssembleUtils.
 * assembleChgRecordForSubmit and assembleChgRecord return an id-to-record map without persisting
 * it, and submitBills saves such a map, writing person-flow data before the records. Bills are
 * changed in memory: a bill without a usable record gets a newly generated id written into its
 * "affrecord".
 */
package kd.hr.hpfs.business.domain.perchg;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hpfs.business.internal.Repository.FileMapManagerRepository;
import kd.sdk.hr.hpfs.business.utils.HRServiceUtil;
import kd.sdk.hr.hpfs.utils.ChgUtils;
import kd.sdk.hr.hpfs.utils.PerChgBillTplAssembleUtils;

/**
 * A service reached through getInstance. Its static fields are constants, and every method builds
 * its own helpers, lists and maps, so calls share no mutable state held by this class.
 */
public class ChgRecordService {
    private static final Log LOG = LogFactory.getLog(ChgRecordService.class);
    /**
     * Created eagerly when the class loads. assembleChgRecord calls submitBills through this
     * instance when it has to create records itself.
     */
    private static final ChgRecordService INSTANCE = new ChgRecordService();
    /**
     * Change category id that getChgRecordMap excludes, so records of this category never cause
     * another record to be marked as appended.
     */
    private static final long CHG_CATEGORY_INFO_CHANGE = 1240L;

    /**
     * Always returns the same instance.
     */
    public static ChgRecordService getInstance() {
        return INSTANCE;
    }

    /**
     * 组装提交时单据的变动记录
     *
     * @param bills 生成变动记录单据
     * @return 变动记录id和变动记录实体对应关系
     */
    public Map<Long, DynamicObject> assembleChgRecordForSubmit(DynamicObject[] bills) {
        // Start time for the log that reports how long the bulk queries took. It stops timing
        // before the per-bill assembly begins.
        long startTime = System.currentTimeMillis();
        // The bill count sizes the collections below and is also how many change-record ids are
        // generated, one per bill. Even if every bill needs a fresh record, the id list therefore
        // never runs short.
        int entitySize = bills.length;
        HRBaseServiceHelper chgRecordServiceHelper = new HRBaseServiceHelper("hpfs_chgrecord");
        // 存储更新的变动记录数据
        List<DynamicObject> chgRecords = new ArrayList<>();
        // 处理变动记录
        // 遍历单据，根据单据的变动记录id分组
        Map<Long, List<DynamicObject>> groupByRecordId =
            Arrays
                .stream(bills)
                .collect(
                    Collectors.groupingBy(bill -> bill.getLong("affrecord")));
        // Key 0 gathers every bill not yet linked to a record. It is dropped here so the status
        // query and the append lookup only see real record ids.
        Set<Long> chgRecordIdSet = groupByRecordId.keySet().stream().filter(id -> id != 0L).collect(Collectors.toSet());
        Set<Long> empIds = Sets.newHashSet();
        // Picks one employee per bill for the append check: the after-change employee id when
        // non-zero, otherwise the before-change one. A bill with both ids at zero adds nothing and
        // later finds no append candidates.
        Arrays.stream(bills).forEach(bill -> {
            long afterEmpId = bill.getLong("ba_em_tid");
            long beforeEmpId = bill.getLong("bb_em_tid.id");
            if (0L != afterEmpId) {
                empIds.add(afterEmpId);
            } else if (0L != beforeEmpId) {
                empIds.add(beforeEmpId);
            }
        });
        // Loaded before any record is touched. The map is keyed by employee id and holds that
        // employee's other approved records, which decide "isappend" at the end of the loop.
        Map<Long, List<DynamicObject>> chgRecordInfoByEmpForAppend = getChgRecordMap(empIds, chgRecordIdSet);
        // 获取当前变动记录的单据状态
        DynamicObject[] filterChgRecordDys = chgRecordServiceHelper.load(
            "datastatus",
            new QFilter[] {new QFilter("id", "in", chgRecordIdSet)});

        // 获取变动记录对应例的单据状态
        Map<Long, String> chgRecordDataStatusMap = Arrays
            .stream(filterChgRecordDys)
            .collect(Collectors.toMap(it -> it.getLong("id"),
                it -> it.getString("datastatus"), (oldValue, newValue) -> oldValue));

        // 变动记录单据可编辑状态的id集合, 0:暂存，2:审批拒绝
        Object[] beQueryIds = Arrays
            .stream(filterChgRecordDys)
            .filter(dy -> "0".equals(dy.getString("datastatus"))
                || "2".equals(dy.getString("datastatus")))
            .map(dy -> dy.getLong("id")).toArray();
        // 变动记录map
        Map<Long, DynamicObject> chgRecordMap =
            Arrays.stream(chgRecordServiceHelper.loadDynamicObjectArray(beQueryIds))
                .collect(Collectors.toMap(it -> it.getLong("id"), it -> it, (v1, v2) -> v1));
        // At this point chgRecordMap holds only linked records whose status was "0" or "2".
        // Records in other states were read for their status but never loaded in full. Each loaded
        // record loses all rows of its three entry collections, so the processors rebuild it from
        // the bill alone instead of adding to old rows.
        if (!CollectionUtils.isEmpty(chgRecordMap)) {
            Collection<DynamicObject> chgRecordDys = chgRecordMap.values();
            for (DynamicObject chgRecord : chgRecordDys) {
                // 如果存在变动记录,先清空关联的实体和属性
                chgRecord.getDynamicObjectCollection("paramentry").clear();
                chgRecord.getDynamicObjectCollection("entryentity").clear();
                chgRecord.getDynamicObjectCollection("attparamentry").clear();
            }
            // Deletes the person-flow data of the records just cleared. processPersonFlow
            // regenerates it from the bill further down.
            ChgUtils.deletePersonFlow(chgRecordDys.toArray(new DynamicObject[0]));
        }
        HRBaseServiceHelper assignmentServiceHelper = new HRBaseServiceHelper("hrpi_assignment");
        HRBaseServiceHelper empPosOrgRelServiceHelper = new HRBaseServiceHelper("hrpi_empposorgrel");

        // One pass over the bills fills these collections, and each feeds one bulk query further
        // down. They hold the before-change position assignment numbers (a list, in bill order,
        // duplicates kept), every assignment number seen, position-org relation ids and assignment
        // ids.
        List<String> bbAssignmentNumberList = Lists.newArrayListWithExpectedSize(entitySize);
        Set<String> allAssignmentNumberSet = Sets.newHashSetWithExpectedSize(entitySize);
        Set<Long> empPosOrgRelIds = Sets.newHashSetWithExpectedSize(entitySize);
        Set<Long> allAssignmentIdSet = Sets.newHashSetWithExpectedSize(16);
        // An AtomicInteger only because it is incremented inside a lambda. It ends as the number
        // of bills whose "ba_a_chgtype" is "2", which is how many assignment ids are generated in
        // one call below.
        AtomicInteger newAssignmentSize = new AtomicInteger();

        Set<Long> fileMappingSet = Sets.newHashSetWithExpectedSize(16);
        Arrays.stream(bills).forEach(bill -> {
            String bbPoAssignNum = bill.getString("bb_po_assignnum");

            long baPoTid = bill.getLong("ba_po_tid.id");

            // The change action is read without a null check, so every bill must carry
            // "affaction". Its optional file mapping id is gathered for a single load of
            // "hpfs_filemapmanager".
            DynamicObject chgAction = bill.getDynamicObject("affaction");
            DynamicObject fileMapping = chgAction.getDynamicObject("filemapping");
            if (null != fileMapping) {
                fileMappingSet.add(fileMapping.getLong("id"));
            }

            // A zero after-change relation id means none, so it is not collected.
            if (baPoTid != 0L) {
                empPosOrgRelIds.add(baPoTid);
            }
            // The before-change assignment number goes both into the ordered list, later
            // translated into assignment ids, and into the set used for the number query.
            if (HRStringUtils.isNotEmpty(bbPoAssignNum)) {
                bbAssignmentNumberList.add(bbPoAssignNum);
                allAssignmentNumberSet.add(bbPoAssignNum);
            }

            String baPoAssignNum = bill.getString("ba_po_assignnum");
            if (HRStringUtils.isNotEmpty(baPoAssignNum)) {
                allAssignmentNumberSet.add(baPoAssignNum);
            }
            // 处理任职及关联组织信息分录
            long entryCount =
                bill.getDynamicObjectType().getProperties().stream().map(IMetadata::getName)
                    .filter(name -> HRStringUtils.equals("entry_b_emppos", name)
                        || HRStringUtils.equals("entry_a_emppos", name))
                    .count();
            // Counts how many of the two emppos entry properties this bill type declares. Only
            // types that declare both have their entry rows read, so other bill types skip this
            // step.
            if (2 == entryCount) {
                int beforeEntrySize = bill.getDynamicObjectCollection("entry_b_emppos").size();
                int afterEntrySize = bill.getDynamicObjectCollection("entry_a_emppos").size();
                // When both entries are empty, nothing is collected and the case is only logged.
                // When either has rows, both are walked, and every row's assignment number and
                // relation id are added without a blank or zero check.
                if (beforeEntrySize <= 0 && afterEntrySize <= 0) {
                    LOG.info("Can not match count with before entry size: {} and after entry size: {}.", beforeEntrySize, afterEntrySize);
                } else {
                    DynamicObjectCollection beforeItems = bill.getDynamicObjectCollection("entry_b_emppos");
                    for (DynamicObject beforeItem : beforeItems) {
                        allAssignmentNumberSet.add(beforeItem.getString("b_po_assignnum"));
                        empPosOrgRelIds.add(beforeItem.getLong("b_po_tid.id"));
                    }

                    DynamicObjectCollection afterItems = bill.getDynamicObjectCollection("entry_a_emppos");
                    for (DynamicObject afterItem : afterItems) {
                        allAssignmentNumberSet.add(afterItem.getString("a_po_assignnum"));
                        empPosOrgRelIds.add(afterItem.getLong("a_po_tid.id"));
                    }
                }
            }

            String assAfterChgType = bill.getString("ba_a_chgtype");

            // Counts bills whose after-change assignment type is "2". These bills need a new
            // assignment id, and counting first lets all ids come from one genLongIds call.
            if (HRStringUtils.equals("2", assAfterChgType)) {
                newAssignmentSize.getAndIncrement();
            }

            long beforeAssignmentId = bill.getLong("bb_a_tid.id");
            long afterAssignmentId = bill.getLong("ba_a_tid");

            // Zero means no assignment, so only non-zero before and after ids enter the set.
            if (beforeAssignmentId != 0L) {
                allAssignmentIdSet.add(beforeAssignmentId);
            }
            if (afterAssignmentId != 0L) {
                allAssignmentIdSet.add(afterAssignmentId);
            }
        });

        // Full assignment objects keyed by id; if ids repeat, the first row wins.
        Map<Long, DynamicObject> assignmentMap =
            Arrays.stream(assignmentServiceHelper.loadDynamicObjectArray(allAssignmentIdSet.toArray()))
                .collect(Collectors.toMap(it -> it.getLong("id"),
                    it -> it, (oldValue, newValue) -> oldValue));

        // For each assignment, finds the company of its current, non-deleted relation row with
        // isprimary "1". The map keeps "company.companyarea.id" per assignment, and the first row
        // wins when several match. An assignment without such a row is absent from companyAreaMap.
        DynamicObject[] companyAreas =
            empPosOrgRelServiceHelper.load(String.join(",",
                "assignment", "company"),
                new QFilter[] {new QFilter("assignment.id", "in", allAssignmentIdSet)
                    .and(new QFilter("iscurrentdata",
                        "=", Boolean.TRUE)
                        .and(new QFilter("isdeleted",
                            "=", Boolean.FALSE))
                        .and(
                            new QFilter("isprimary", "=",
                                "1")))});
        Map<Long, Long> companyAreaMap = Arrays
            .stream(companyAreas)
            .collect(Collectors.toMap(it -> it.getLong("assignment.id"),
                it -> it.getLong(String.join(".", "company",
                    "companyarea", "id")),
                (oldValue, newValue) -> oldValue));

        // Collects the business-object ids ("boid") of the after-change admin orgs, skipping bills
        // without one. They are resolved to HR business units in one HRServiceUtil.getHrBu call.
        List<Long> baPoAdminOrgBoIds = Arrays.stream(bills)
            .map(bill -> bill.getDynamicObject("ba_po_adminorg"))
            .filter(Objects::nonNull).map(dy -> dy.getLong("boid"))
            .collect(Collectors.toList());
        Map<Long, DynamicObject> hrBuMap = HRServiceUtil.getHrBu(baPoAdminOrgBoIds);

        // Reserves exactly newAssignmentSize ids; for example, 3 bills with "ba_a_chgtype" "2"
        // yield a list of 3. The same list object is passed to processAssignmentChgType for every
        // bill.
        List<Long> newAssignmentIds =
            Arrays.stream(ORM.create().genLongIds("hrpi_assignment", newAssignmentSize.get()))
                .boxed().collect(Collectors.toList());

        // Two reference rows, loaded once per call by fixed id and passed unchanged to every
        // bill's processing.
        DynamicObject businessTypeDy =
            new HRBaseServiceHelper("hbss_bussinessfield").loadOne(103010L);
        DynamicObject orgTypeDy =
            new HRBaseServiceHelper("haos_otclassify").loadOne(1010L);
        // 获取员工对应的主任职经历
        List<Long> employeeIds = assignmentMap.values().stream()
            .map(it -> it.getLong("employee.id"))
            .collect(Collectors.toList());
        // Employee ids come from the loaded assignments, and this query returns those employees'
        // non-deleted assignments with isprimary "1". mainAssignmentNumberMap keys each one by its
        // own id and keeps only its number.
        DynamicObject[] mainAssignments =
            assignmentServiceHelper.load(
                "number",
                new QFilter[] {
                    new QFilter("employee", "in", employeeIds),
                    new QFilter("isdeleted", "=", Boolean.FALSE),
                    new QFilter("isprimary", "=", "1")});
        Map<Long, String> mainAssignmentNumberMap = Arrays
            .stream(mainAssignments)
            .collect(Collectors.toMap(it -> it.getLong("id"),
                it -> it.getString("number"), (oldValue, newValue) -> oldValue));

        // Stays an empty map when no bill's action has a file mapping. Lookups then return null,
        // and null is what the processors receive.
        Map<Long, DynamicObject> fileMappingItemMap = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(fileMappingSet)) {
            DynamicObject[] fileMappingItems =
                new HRBaseServiceHelper("hpfs_filemapmanager").loadDynamicObjectArray(new QFilter[] {
                    new QFilter("id", "in", fileMappingSet)
                });
            fileMappingItemMap = Arrays.stream(fileMappingItems)
                .collect(Collectors.toMap(it -> it.getLong("id"), it -> it, (oldValue, newValue) -> oldValue));
        }

        // Loads assignments by number, keeping the first row when numbers repeat.
        // bbAssignmentNumberList is then translated into ids in bill order, and numbers without a
        // match are skipped.
        DynamicObject[] assignment =
            assignmentServiceHelper.loadDynamicObjectArray(
                new QFilter[] {new QFilter("number", "in", allAssignmentNumberSet)});
        Map<String, DynamicObject> assignNumDyMapping = Arrays.stream(assignment)
            .collect(Collectors.toMap(it -> it.getString("number"),
                it -> it, (v1, v2) -> v1));
        List<Long> beforePoAssignmentIds = Lists.newArrayListWithExpectedSize(assignNumDyMapping.size());
        for (String bbAssignmentNumber : bbAssignmentNumberList) {
            DynamicObject assignDy = assignNumDyMapping.get(bbAssignmentNumber);
            if (!HRObjectUtils.isEmpty(assignDy)) {
                beforePoAssignmentIds.add(assignDy.getLong("id"));
            }
        }

        // Position-org relations by the collected ids, plus the current, non-deleted relations of
        // the before-change assignments. Both arrays and poAssignmentDys go to processPoChgType as
        // plain arrays, not maps.
        DynamicObject[] empPosOrgRelByIds =
            empPosOrgRelServiceHelper.loadDynamicObjectArray(new QFilter[] {
                new QFilter("id", "in", empPosOrgRelIds)
            });
        DynamicObject[] empPosOrgRelByAssignIds =
            empPosOrgRelServiceHelper.loadDynamicObjectArray(
                new QFilter[] {
                    new QFilter("assignment.id", "in", beforePoAssignmentIds)
                        .and(new QFilter("isdeleted", "=",
                            Boolean.FALSE)).and(new QFilter("iscurrentdata",
                                "=", Boolean.TRUE))});
        DynamicObject[] poAssignmentDys =
            assignmentServiceHelper.loadDynamicObjectArray(
                new QFilter[] {new QFilter("number", "in", allAssignmentNumberSet)});

        // One fresh change-record id per bill, kept in a mutable list because each use removes the
        // id it takes.
        List<Long> newIds = Lists.newArrayList();
        Arrays.stream(ORM.create().genLongIds("hpfs_chgrecord", entitySize)).forEach(newIds::add);

        // Effectively final copy: fileMappingItemMap may be reassigned above, and the lambda below
        // must read a final variable.
        Map<Long, DynamicObject> finalFileMappingItemMap = fileMappingItemMap;
        DynamicObject posTypeDy = new HRBaseServiceHelper("hbss_postype")
            .loadOne("id,postcategory", 1010L);
        // Fetched once and passed to every processor call for all bills.
        String privacyPropJson = ChgUtils.getPrivacyPropJson();
        LOG.info("ChgRecordService-assembleChgRecordForSubmit query end cost:{} ms",
            System.currentTimeMillis() - startTime);

        // Walks each record-id group. The first branch handles unlinked bills, and the rest decide
        // by the linked record's status.
        groupByRecordId.forEach(
            (chgRecordId, billList) -> {
                DynamicObject chgRecord;
                for (DynamicObject bill : billList) {
                    // 如果单据未关联变动记录,则先创建变动记录并将id回填到单据中，通过id获取变动记录
                    if (0L == chgRecordId) {
                        // Unlinked bill: takes the head of newIds, writes it back into the bill's
                        // "affrecord" and builds an empty record with that id. Removing the id
                        // afterwards gives the next unlinked bill in the group the next id. For
                        // example, three unlinked bills with ids [a, b, c] get a, b and c in turn.
                        Long newChgRecordId = newIds.get(0);
                        bill.set("affrecord", newChgRecordId);
                        chgRecord = chgRecordServiceHelper.generateEmptyDynamicObject();
                        chgRecord.set("id", newChgRecordId);
                        newIds.removeIf(id -> id.equals(newChgRecordId));
                    }
                    // 单据已关联变动记录,
                    // 如果变动记录的单据状态为已审批,则变动记录不做变动记录变更
                    // 数据状态为暂存的，保留原单据变动记录，覆盖数据
                    // 数据状态为审批拒绝的，保留原单据变动记录
                    else if ("1".equals(chgRecordDataStatusMap.get(chgRecordId))) {
                        // Status "1": the bill is skipped, produces no record and keeps its
                        // existing link.
                        LOG.info("Ignore bill[billNo: {}] with chgRecord: {} for dataStatus: {}",
                            bill.getString("billno"),
                            bill.getLong("affrecord"),
                            chgRecordDataStatusMap.get(bill.getLong("affrecord")));
                        continue;
                    } else if (chgRecordMap.get(chgRecordId) == null || "4".equals(chgRecordDataStatusMap.get(chgRecordId))) {
                        // 单据关联的变动记录已删除或关联了未暂存或审批拒绝的变动记录，则生成新的变动记录并将id回填到单据中，通过id获取变动记录
                        Long newChgRecordId = newIds.get(0);
                        // The linked record was not loaded as editable, either because it was not
                        // found or because its status is not "0" or "2". The bill is treated like
                        // an unlinked one: it gets a fresh id and an empty record, and its old
                        // link is replaced.
                        bill.set("affrecord", newChgRecordId);
                        chgRecord = chgRecordServiceHelper.generateEmptyDynamicObject();
                        chgRecord.set("id", newChgRecordId);
                        newIds.removeIf(id -> id.equals(newChgRecordId));
                    } else if ("0".equals(chgRecordDataStatusMap.get(chgRecordId))
                      || "2".equals(chgRecordDataStatusMap.get(chgRecordId))) {
                        // The existing record is reused. Several bills linked to the same id all
                        // write onto this one object, so later bills overwrite the header fields
                        // set by earlier ones.
                        if (null == chgRecordMap.get(chgRecordId)) {
                            chgRecord = chgRecordServiceHelper.loadOne(chgRecordId);
                        } else {
                            chgRecord = chgRecordMap.get(chgRecordId);
                        }
                    } else {
                        LOG.info("Ignore bill[billNo: {}] with chgRecord: {} for dataStatus: {}",
                            bill.getString("billno"),
                            bill.getLong("affrecord"),
                            chgRecordDataStatusMap.get(bill.getLong("affrecord")));
                        continue;
                    }
                    // The file mapping comes from the bulk-loaded map by the action's mapping id.
                    // It is null when the action has no mapping or the map is empty.
                    DynamicObject chgAction = bill.getDynamicObject("affaction");
                    DynamicObject fileMapping = finalFileMappingItemMap.get(chgAction
                        .getLong("filemapping.id"));

                    // Header fields are rewritten even on a reused record: creator becomes the
                    // current user, and status is reset to "0" whatever the record held before.
                    chgRecord.set("creator", RequestContext.get().getCurrUserId());
                    chgRecord.set("chgaction", bill.get("affaction")); // 变动原因
                    chgRecord.set("chgcategory",
                        bill.getDynamicObject("affaction").get("chgcategory")); // 变动类型
                    chgRecord.set("chgreason", bill.get("chgreason")); // 变动事由
                    chgRecord.set("datastatus", "0");
                    chgRecord.set("billsource", bill.getDynamicObjectType().getName());
                    chgRecord.set("bill", bill.get("id"));
                    chgRecord.set("billno", bill.get("billno"));
                    // 变动生效日期为空时默认当前日期
                    Date effectiveDate = bill.getDate("b_effectivedate");
                    // A missing effective date falls back to today with the time part truncated.
                    // The same value is stored on the record and later drives the "isappend"
                    // comparison.
                    if (null == effectiveDate) {
                        effectiveDate = HRDateTimeUtils.truncateDate(new Date());
                    }
                    chgRecord.set("effecttime", effectiveDate);
                    // After the header, processAssignmentChgType, processPoChgType and
                    // processPersonFlow fill the record from the bill. Each gets false as its
                    // third argument where assembleChgRecord passes true, and they all share the
                    // lookups built above.
                    chgRecord.set("chgeventbatch", "0");
                    // 处理 任职经历变动
                    PerChgBillTplAssembleUtils.processAssignmentChgType(
                        bill,
                        chgRecord,
                        false,
                        assignmentMap,
                        companyAreaMap,
                        hrBuMap,
                        newAssignmentIds,
                        businessTypeDy,
                        orgTypeDy,
                        mainAssignmentNumberMap,
                        fileMapping, privacyPropJson);
                    // 处理 任职及关联组织信息变动
                    PerChgBillTplAssembleUtils.processPoChgType(
                        bill,
                        chgRecord,
                        false,
                        empPosOrgRelByIds,
                        empPosOrgRelByAssignIds,
                        poAssignmentDys,
                        fileMapping,
                        orgTypeDy,
                        posTypeDy, privacyPropJson);
                    // 处理 个人信息流转记录变动
                    PerChgBillTplAssembleUtils.processPersonFlow(bill, chgRecord, privacyPropJson);
                    // Bill types differ in which employee fields they declare, so "ba_em_name" and
                    // "ba_em_empnumber" are read through containsKey guards before use.
                    DataEntityPropertyCollection properties = bill.getDynamicObjectType().getProperties();
                    // 重新设置员工id(新员工为生成的id)
                    long afterEmpId = bill.getLong("ba_em_tid");
                    // A non-zero after-change employee id wins: name, number and "employee_id"
                    // come from the after side. Otherwise the before-change employee object is
                    // linked, and name and number fall back to that employee's values when the
                    // after-side fields are empty.
                    if (0L != afterEmpId) {
                        chgRecord.set("name",
                            properties.containsKey("ba_em_name")
                                ? bill.get("ba_em_name") : "-TODO");
                        chgRecord.set("employee_id", afterEmpId);
                        chgRecord.set("number", bill.get("ba_em_empnumber"));
                        //isAppend是否追溯，若关联人员存在有效期大于当前变动生效日期的变动记录，则该变动记录追溯
                        List<DynamicObject> dys = chgRecordInfoByEmpForAppend.get(afterEmpId);
                        if (HRCollUtil.isNotEmpty(dys)) {
                            Date finalEffectiveDate = effectiveDate;
                            // "isappend" is true when any of the employee's other approved records
                            // takes effect strictly after this one. For example, if this record
                            // takes effect on day D, another on D+1 makes it true, and one on D
                            // leaves it false, because Date.after is strict.
                            boolean isAppend = dys.stream().anyMatch(item -> item.getDate("effecttime") != null && item.getDate("effecttime").after(finalEffectiveDate));
                            chgRecord.set("isappend", isAppend);
                        } else {
                            chgRecord.set("isappend", false);
                        }
                    } else {
                        // The before-change branch stores the employee object itself rather than
                        // an id.
                        chgRecord.set("employee", bill.get("bb_em_tid"));
                        String baEmName = properties.containsKey("ba_em_name")
                            ? bill.getString("ba_em_name") : null;
                        chgRecord.set("name",
                            HRStringUtils.isEmpty(baEmName) ? bill.get("bb_em_tid.name")
                                : baEmName);
                        String baEmEmpNumber = properties.containsKey("ba_em_empnumber")
                            ? bill.getString("ba_em_empnumber") : null;
                        chgRecord.set("number",
                            HRStringUtils.isEmpty(baEmEmpNumber)
                                ? bill.get("bb_em_tid.empnumber") : baEmEmpNumber);
                        // Same append test, keyed by the before-change employee id. This matches
                        // the id gathered for the append query when the after id is zero.
                        List<DynamicObject> dys = chgRecordInfoByEmpForAppend.get(bill.getLong("bb_em_tid.id"));
                        if (HRCollUtil.isNotEmpty(dys)) {
                            Date finalEffectiveDate = effectiveDate;
                            boolean isAppend = dys.stream().anyMatch(item -> item.getDate("effecttime") != null && item.getDate("effecttime").after(finalEffectiveDate));
                            chgRecord.set("isappend", isAppend);
                        } else {
                            chgRecord.set("isappend", false);
                        }
                    }
                    // Only records that got this far are returned; skipped bills add nothing.
                    chgRecords.add(chgRecord);
                }
            });
        // Keyed by record id. Bills sharing a reused record add the same object more than once,
        // and the merge keeps one copy.
        return chgRecords.stream().collect(Collectors.toMap(it -> it.getLong("id"),
            it -> it, (oldValue, newValue) -> oldValue));
    }

    /**
     * Creates header-only records for bills, using the same grouping and status rules as the
     * submit assembly. It fills the action, category, reason, source, bill link, effective date
     * and employee fields, and runs none of the entry processors. assembleChgRecord uses it when
     * no linked record can be found.
     */
    private Map<Long, DynamicObject> createChgRecord(DynamicObject[] bills) {
        int entitySize = bills.length;
        HRBaseServiceHelper chgRecordServiceHelper = new HRBaseServiceHelper("hpfs_chgrecord");
        // 存储更新的变动记录数据
        List<DynamicObject> chgRecords = new ArrayList<>();
        // 处理变动记录
        // 遍历单据，根据单据的变动记录id分组
        Map<Long, List<DynamicObject>> groupByRecordId =
            Arrays
                .stream(bills)
                .collect(
                    Collectors.groupingBy(bill -> bill.getLong("affrecord")));
        // Key 0 is unlinked bills; only real ids go into the status and append queries.
        Set<Long> chgRecordIdSet = groupByRecordId.keySet().stream().filter(id -> id != 0L).collect(Collectors.toSet());
        Set<Long> empIds = Sets.newHashSet();
        Arrays.stream(bills).forEach(bill -> {
            long afterEmpId = bill.getLong("ba_em_tid");
            long beforeEmpId = bill.getLong("bb_em_tid.id");
            if (0L != afterEmpId) {
                empIds.add(afterEmpId);
            } else if (0L != beforeEmpId) {
                empIds.add(beforeEmpId);
            }
        });
        // Same append lookup as in the submit assembly, excluding the records these bills already
        // link to.
        Map<Long, List<DynamicObject>> chgRecordInfoByEmpForAppend = getChgRecordMap(empIds, chgRecordIdSet);
        // 获取当前变动记录的单据状态
        DynamicObject[] filterChgRecordDys = chgRecordServiceHelper.load(
            "datastatus",
            new QFilter[] {new QFilter("id", "in", chgRecordIdSet)});

        // 获取变动记录对应例的单据状态
        Map<Long, String> chgRecordDataStatusMap = Arrays
            .stream(filterChgRecordDys)
            .collect(Collectors.toMap(it -> it.getLong("id"),
                it -> it.getString("datastatus"), (oldValue, newValue) -> oldValue));

        // 变动记录单据可编辑状态的id集合, 0:暂存，2:审批拒绝
        Object[] beQueryIds = Arrays
            .stream(filterChgRecordDys)
            .filter(dy -> "0".equals(dy.getString("datastatus"))
                || "2".equals(dy.getString("datastatus")))
            .map(dy -> dy.getLong("id")).toArray();
        // 变动记录map
        Map<Long, DynamicObject> idDyMapping =
            Arrays.stream(chgRecordServiceHelper.loadDynamicObjectArray(beQueryIds))
                .collect(Collectors.toMap(it -> it.getLong("id"), it -> it, (v1, v2) -> v1));

        // One new id per bill is reserved up front. Unlinked bills and bills whose record is
        // missing or not editable each use one.
        List<Long> newIds = Lists.newArrayList();
        Arrays.stream(ORM.create().genLongIds("hpfs_chgrecord", entitySize)).forEach(newIds::add);

        groupByRecordId.forEach(
            (chgRecordId, billList) -> {
                DynamicObject chgRecord;
                for (DynamicObject bill : billList) {
                    // 如果单据未关联变动记录,则先创建变动记录并将id回填到单据中，通过id获取变动记录
                    if (0L == chgRecordId) {
                        // Writing the new id back into the bill is what later lets
                        // assembleChgRecord find the created record through the bill's
                        // "affrecord".
                        Long newChgRecordId = newIds.get(0);
                        bill.set("affrecord", newChgRecordId);
                        chgRecord = chgRecordServiceHelper.generateEmptyDynamicObject();
                        chgRecord.set("id", newChgRecordId);
                        newIds.removeIf(id -> id.equals(newChgRecordId));
                    }
                    // 单据已关联变动记录,
                    // 如果变动记录的单据状态为已审批,则变动记录不做变动记录变更
                    // 数据状态为暂存的，保留原单据变动记录，覆盖数据
                    // 数据状态为审批拒绝的，保留原单据变动记录
                    else if ("1".equals(chgRecordDataStatusMap.get(chgRecordId))) {
                        LOG.info("Ignore bill[billNo: {}] with chgRecord: {} for dataStatus: {}",
                            bill.getString("billno"),
                            bill.getLong("affrecord"),
                            chgRecordDataStatusMap.get(bill.getLong("affrecord")));
                        // Status "1" records are left untouched and produce no entry in the
                        // result.
                        continue;
                    } else if (idDyMapping.get(chgRecordId) == null || "4".equals(chgRecordDataStatusMap.get(chgRecordId))) {
                        // 单据关联的变动记录已删除或关联了未暂存或审批拒绝的变动记录，则生成新的变动记录并将id回填到单据中，通过id获取变动记录
                        Long newChgRecordId = newIds.get(0);
                        // The record was not loaded as editable, so the bill gets a new record and
                        // its link is replaced.
                        bill.set("affrecord", newChgRecordId);
                        chgRecord = chgRecordServiceHelper.generateEmptyDynamicObject();
                        chgRecord.set("id", newChgRecordId);
                        newIds.removeIf(id -> id.equals(newChgRecordId));
                    } else if ("0".equals(chgRecordDataStatusMap.get(chgRecordId))
                      || "2".equals(chgRecordDataStatusMap.get(chgRecordId))) {
                        // Editable record: reused as loaded, with its entries left as they are,
                        // because this method clears nothing.
                        if (null == idDyMapping.get(chgRecordId)) {
                            chgRecord = chgRecordServiceHelper.loadOne(chgRecordId);
                        } else {
                            chgRecord = idDyMapping.get(chgRecordId);
                        }
                    } else {
                        LOG.info("Ignore bill[billNo: {}] with chgRecord: {} for dataStatus: {}",
                            bill.getString("billno"),
                            bill.getLong("affrecord"),
                            chgRecordDataStatusMap.get(bill.getLong("affrecord")));
                        continue;
                    }

                    chgRecord.set("creator", RequestContext.get().getCurrUserId());
                    chgRecord.set("chgaction", bill.get("affaction")); // 变动原因
                    chgRecord.set("chgcategory",
                        bill.getDynamicObject("affaction").get("chgcategory")); // 变动类型
                    chgRecord.set("chgreason", bill.get("chgreason")); // 变动事由
                    // Always "0", whatever status a reused record had.
                    chgRecord.set("datastatus", "0");
                    chgRecord.set("billsource", bill.getDynamicObjectType().getName());
                    chgRecord.set("bill", bill.get("id"));
                    chgRecord.set("billno", bill.get("billno"));
                    // 变动生效日期为空时默认当前日期
                    Date effectiveDate = bill.getDate("b_effectivedate");
                    // An empty effective date becomes today's date with the time truncated.
                    if (null == effectiveDate) {
                        effectiveDate = HRDateTimeUtils.truncateDate(new Date());
                    }
                    chgRecord.set("effecttime", effectiveDate);
                    chgRecord.set("chgeventbatch", "0");
                    long afterEmpId = bill.getLong("ba_em_tid");
                    DataEntityPropertyCollection properties = bill.getDynamicObjectType().getProperties();
                    // Employee fields follow the same after-then-before rule as the submit
                    // assembly, including the containsKey guards for bill types without the
                    // after-side name or number.
                    if (0L != afterEmpId) {
                        chgRecord.set("name",
                            properties.containsKey("ba_em_name")
                                ? bill.get("ba_em_name") : "-TODO");
                        chgRecord.set("employee_id", afterEmpId);
                        chgRecord.set("number", bill.get("ba_em_empnumber"));
                        //isAppend是否追溯，若关联人员存在有效期大于当前变动生效日期的变动记录，则该变动记录追溯
                        List<DynamicObject> dys = chgRecordInfoByEmpForAppend.get(afterEmpId);
                        if (HRCollUtil.isNotEmpty(dys)) {
                            Date finalEffectiveDate = effectiveDate;
                            // True only when some other approved record of the employee takes
                            // effect strictly later than this one.
                            boolean isAppend = dys.stream().anyMatch(item -> item.getDate("effecttime") != null && item.getDate("effecttime").after(finalEffectiveDate));
                            chgRecord.set("isappend", isAppend);
                        } else {
                            chgRecord.set("isappend", false);
                        }
                    } else {
                        chgRecord.set("employee", bill.get("bb_em_tid"));
                        String baEmName = properties.containsKey("ba_em_name")
                            ? bill.getString("ba_em_name") : null;
                        chgRecord.set("name",
                            HRStringUtils.isEmpty(baEmName) ? bill.get("bb_em_tid.name")
                                : baEmName);
                        String baEmEmpNumber = properties.containsKey("ba_em_empnumber")
                            ? bill.getString("ba_em_empnumber") : null;
                        chgRecord.set("number",
                            HRStringUtils.isEmpty(baEmEmpNumber)
                                ? bill.get("bb_em_tid.empnumber") : baEmEmpNumber);
                        List<DynamicObject> dys = chgRecordInfoByEmpForAppend.get(bill.getLong("bb_em_tid.id"));
                        if (HRCollUtil.isNotEmpty(dys)) {
                            Date finalEffectiveDate = effectiveDate;
                            boolean isAppend = dys.stream().anyMatch(item -> item.getDate("effecttime") != null && item.getDate("effecttime").after(finalEffectiveDate));
                            chgRecord.set("isappend", isAppend);
                        } else {
                            chgRecord.set("isappend", false);
                        }
                    }
                    chgRecords.add(chgRecord);
                }
            });
        // Record id to record; a record shared by several bills appears once.
        return chgRecords.stream().collect(Collectors.toMap(it -> it.getLong("id"),
            it -> it, (oldValue, newValue) -> oldValue));
    }

    /**
     * Persists assembled records in two steps: person-flow data first, through
     * savePersonFlowWithoutLoadReference with "0", then the "save" operation on all records. A
     * failure in the first step returns before any record is saved.
     */
    public OperationResult submitBills(Map<Long, DynamicObject> chgRecordMap) {
        List<DynamicObject> chgRecords = new ArrayList<>(chgRecordMap.values());
        LOG.info("Process chgRecord complete. chgRecords.size :{}", chgRecordMap.size());
        // An empty map returns a blank OperationResult and saves nothing.
        if (chgRecords.isEmpty()) {
            LOG.warn("ChgRecord is empty.chgRecords.size :{}", chgRecordMap.size());
            return new OperationResult();
        }
        OperationResult personFlowOperationResult = ChgUtils.savePersonFlowWithoutLoadReference(chgRecords, "0");
        // On person-flow failure, builds a new result that carries only the message, validate
        // result and error info of the failed step, and returns it instead of running the record
        // save.
        if (!personFlowOperationResult.isSuccess()) {
            LOG.warn("Got error: {} when save person flow in submit bills.", personFlowOperationResult.getMessage());
            OperationResult operationResult = new OperationResult();
            operationResult.setMessage(personFlowOperationResult.getMessage());
            operationResult.setValidateResult(personFlowOperationResult.getValidateResult());
            operationResult.setAllErrorInfo(personFlowOperationResult.getAllErrorInfo());
            return operationResult;
        }
        LOG.info("Process person flow complete. chgRecords.size :{}", chgRecordMap.size());

        // Returns the result of the record save as it is; person-flow success is only logged.
        return ChgUtils.executeOperate(chgRecords.toArray(new DynamicObject[0]), "save");
    }

    /**
     * 组装单据的变动记录
     *
     * @param bills                 生成变动记录单据
     * @param defaultChgRecordMap   传入的默认的变动记录
     * @return 变动记录id和变动记录实体对应关系
     */
    public Map<Long, DynamicObject> assembleChgRecord(DynamicObject[] bills, Map<Long, DynamicObject> defaultChgRecordMap) {
        // Start time for the query-duration log written just before the per-bill loop.
        long startTime = System.currentTimeMillis();
        int entitySize = bills.length;
        // Unlike the submit path, this set keeps 0 when some bill is unlinked. It then appears in
        // both the record load filter and the append query's exclusion.
        Set<Long> chgRecordIds = Arrays.stream(bills).map(it -> it.getLong("affrecord")).collect(Collectors.toSet());
        HRBaseServiceHelper chgRecordServiceHelper = new HRBaseServiceHelper("hpfs_chgrecord");

        Set<Long> empIds = Sets.newHashSet();
        Arrays.stream(bills).forEach(bill -> {
            long afterEmpId = bill.getLong("ba_em_tid");
            long beforeEmpId = bill.getLong("bb_em_tid.id");
            if (0L != afterEmpId) {
                empIds.add(afterEmpId);
            } else if (0L != beforeEmpId) {
                empIds.add(beforeEmpId);
            }
        });
        // Append candidates are the approved records of the bills' employees, excluding records
        // already linked to these bills.
        Map<Long, List<DynamicObject>> chgRecordInfoByEmpForAppend = getChgRecordMap(empIds, chgRecordIds);
        // 获取单据对应的变动记录
        LOG.info("Got chgRecordIds: {} from bills.", chgRecordIds);
        // Loads linked records in full, keeping the first when ids repeat. The next step copies
        // defaultChgRecordMap over this map, so a supplied record replaces a loaded one with the
        // same id.
        Map<Long, DynamicObject> chgRecordMap = Arrays.stream(chgRecordServiceHelper
                .loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", chgRecordIds)}))
            .collect(Collectors.toMap(it -> it.getLong("id"), it -> it, (oldValue, newValue) -> oldValue));
        // 使用默认的变动记录更新map
        chgRecordMap.putAll(defaultChgRecordMap);
        // With no record at all, records are created from the bills, saved through submitBills and
        // reloaded by their new ids. createChgRecord has already rewritten each bill's
        // "affrecord", which is what lets the loops below find them, and the save result is only
        // logged. When records do exist, their person-flow data is deleted before any status
        // check.
        if (chgRecordMap.isEmpty()) {
            // 单据关联的变动记录不存在时重新生成变动记录
            LOG.info("Can not load chgRecord from defaultChgRecordMap with chgRecordIds: {}.", chgRecordIds);
            chgRecordMap = createChgRecord(bills);
            OperationResult chgRecordOperationResult = getInstance().submitBills(chgRecordMap);
            chgRecordIds = chgRecordMap.keySet();
            // 重新加载所有的变动记录
            chgRecordMap = Arrays.stream(chgRecordServiceHelper
                    .loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", chgRecordIds)}))
                .collect(Collectors.toMap(it -> it.getLong("id"), it -> it, (oldValue, newValue) -> oldValue));
            LOG.info("Create chgRecord with result: {} because of losing chgRecord for bills: {}.", chgRecordOperationResult,
                Arrays.stream(bills).map(it -> it.getString("billno")).collect(Collectors.joining(",")));
        } else {
            // 删除关联的变动记录的个人信息流转记录
            ChgUtils.deletePersonFlow(chgRecordMap.values().toArray(new DynamicObject[0]));
        }

        HRBaseServiceHelper assignmentServiceHelper = new HRBaseServiceHelper("hrpi_assignment");
        HRBaseServiceHelper empPosOrgRelServiceHelper = new HRBaseServiceHelper("hrpi_empposorgrel");
        HRBaseServiceHelper chgCategoryServiceHelper = new HRBaseServiceHelper("hpfs_chgcategory");

        // Lookup keys gathered in the pre-pass below. Each collection feeds one bulk query, so the
        // per-bill loop later runs without further reads.
        List<String> bbAssignmentNumberList = Lists.newArrayListWithExpectedSize(entitySize);
        Set<String> allAssignmentNumberSet = Sets.newHashSetWithExpectedSize(entitySize);
        Set<Long> empPosOrgRelIds = Sets.newHashSetWithExpectedSize(entitySize);
        Set<Long> allAssignmentIdSet = Sets.newHashSetWithExpectedSize(16);
        AtomicInteger newEmpIdSize = new AtomicInteger();
        AtomicInteger newEmpEntRelSize = new AtomicInteger();
        AtomicInteger newAssignmentSize = new AtomicInteger();
        Set<Long> fileMappingSet = Sets.newHashSetWithExpectedSize(16);

        // Assignment numbers and org-relation sequences that locate current relations for
        // processChargePerson.
        Set<String> chargeAssignmentNumberList = Sets.newHashSetWithExpectedSize(entitySize);
        Set<Integer> chargeOrgRelSeqList = Sets.newHashSetWithExpectedSize(entitySize);

        // Effectively final alias: chgRecordMap may be reassigned in the branch above, and the
        // lambda must read a final variable.
        Map<Long, DynamicObject> finalChgRecordMap = chgRecordMap;
        List<Long> needEffectChgRecordIds = new ArrayList<>(entitySize);
        Set<Long> chgCategorySet = Sets.newHashSetWithExpectedSize(16);

        // Pre-pass that gathers ids and counts for the bulk queries. It uses the same skip rules
        // as the final loop, so a skipped bill neither adds ids nor reaches
        // needEffectChgRecordIds.
        Arrays.stream(bills).forEach(bill -> {
            Long chgRecordId = bill.getLong("affrecord");
            DynamicObject chgRecord = finalChgRecordMap.get(chgRecordId);
            // A bill whose record is missing or has status "1" is skipped here and again in the
            // final loop.
            if (null == chgRecord) {
                LOG.info("Bill[{}]'s chgRecord:[{}] is empty.", bill.getString("id"),
                    chgRecordId);
                return;
            } else if (HRStringUtils.equals("1",
                chgRecord.getString("datastatus"))) {
                LOG.info("Ignore chgRecord[id:{}] for dataStatus.", chgRecord.get("id"));
                return;
            }
            // Category ids feed one "hpfs_chgcategory" query. Its rows, keyed by id, go to
            // processEmpEntRelChgType.
            chgCategorySet.add(chgRecord.getLong("chgcategory.id"));
            needEffectChgRecordIds.add(chgRecordId);
            String bbPoAssignNum = bill.getString("bb_po_assignnum");
            String bbPoChgType = bill.getString("bb_po_chgtype");
            long bbEmpPosOrgRelId = bill.getLong("bb_po_tid.id");

            long baPoTid = bill.getLong("ba_po_tid.id");

            if (baPoTid != 0L) {
                empPosOrgRelIds.add(baPoTid);
            }
            if (HRStringUtils.isNotEmpty(bbPoAssignNum)) {
                bbAssignmentNumberList.add(bbPoAssignNum);
                allAssignmentNumberSet.add(bbPoAssignNum);
            }

            String baPoAssignNum = bill.getString("ba_po_assignnum");
            if (HRStringUtils.isNotEmpty(baPoAssignNum)) {
                allAssignmentNumberSet.add(baPoAssignNum);
            }

            // Before-change relation type "4" with a real relation id: its assignment number,
            // org-relation sequence and id enter the charge-person lookups. The same type with a
            // zero id is handled by getChargeTerminateAssignIdList instead.
            if (HRStringUtils.equals("4", bbPoChgType) && 0L != bbEmpPosOrgRelId) {
                chargeAssignmentNumberList.add(bill.getString("bb_po_assignnum"));
                chargeOrgRelSeqList.add(bill.getInt("bb_po_orgrelseq"));
                empPosOrgRelIds.add(bbEmpPosOrgRelId);
            }

            // 处理任职及关联组织信息分录
            boolean isEntry = false;
            // The same two-entry check as in the submit path. Here the before rows also feed the
            // charge-person lookups, while the after rows only add assignment numbers and relation
            // ids.
            long entryCount =
                bill.getDynamicObjectType().getProperties().stream().map(IMetadata::getName)
                    .filter(name -> HRStringUtils.equals("entry_b_emppos", name)
                        || HRStringUtils.equals("entry_a_emppos", name))
                    .count();
            if (2 == entryCount) {
                int beforeEntrySize = bill.getDynamicObjectCollection("entry_b_emppos").size();
                int afterEntrySize = bill.getDynamicObjectCollection("entry_a_emppos").size();
                if (beforeEntrySize > 0 || afterEntrySize > 0) {
                    isEntry = true;
                    DynamicObjectCollection beforeItems = bill.getDynamicObjectCollection("entry_b_emppos");
                    for (DynamicObject beforeItem : beforeItems) {
                        allAssignmentNumberSet.add(beforeItem.getString("b_po_assignnum"));
                        empPosOrgRelIds.add(beforeItem.getLong("b_po_tid.id"));
                        chargeAssignmentNumberList.add(beforeItem.getString("b_po_assignnum"));
                        chargeOrgRelSeqList.add(beforeItem.getInt("b_po_orgrelseq"));
                    }

                    DynamicObjectCollection afterItems = bill.getDynamicObjectCollection("entry_a_emppos");
                    for (DynamicObject afterItem : afterItems) {
                        allAssignmentNumberSet.add(afterItem.getString("a_po_assignnum"));
                        empPosOrgRelIds.add(afterItem.getLong("a_po_tid.id"));
                    }
                }
            }

            // Without entry rows, the after-change relation values are read only for the debug
            // log.
            if (!isEntry) {
                String baPoChgType = bill.getString("ba_po_chgtype");
                long baEmpPosOrgRelId = bill.getLong("ba_po_tid.id");
                boolean baPoPositionIsLeader = bill.getBoolean("ba_po_position.isleader");
                LOG.debug("Process chargePerson with baPoChgType:{},baEmpPosOrgRelId:{},baPoPositionIsLeader:{}",
                    baPoChgType, baEmpPosOrgRelId, baPoPositionIsLeader);
            }

            String assAfterChgType = bill.getString("ba_a_chgtype");
            String empAfterChgType = bill.getString("ba_em_chgtype");
            String entAfterChgType = bill.getString("ba_e_chgtype");
            long beforeAssignmentId = bill.getLong("bb_a_tid.id");
            long afterAssignmentId = bill.getLong("ba_a_tid");
            DynamicObject chgAction = bill.getDynamicObject("affaction");
            DynamicObject fileMapping =
                chgAction.getDynamicObject("filemapping");
            if (null != fileMapping) {
                fileMappingSet.add(fileMapping.getLong("id"));
            }
            // Three counters, one each for bills whose after-change employee, employee-enterprise
            // relation or assignment type is "2". They size the id batches reserved below.
            if (HRStringUtils.equals("2", empAfterChgType)) {
                newEmpIdSize.getAndIncrement();
            }
            if (HRStringUtils.equals("2", entAfterChgType)) {
                newEmpEntRelSize.getAndIncrement();
            }
            if (HRStringUtils.equals("2", assAfterChgType)) {
                newAssignmentSize.getAndIncrement();
            }

            if (beforeAssignmentId != 0L) {
                allAssignmentIdSet.add(beforeAssignmentId);
            }
            if (afterAssignmentId != 0L) {
                allAssignmentIdSet.add(afterAssignmentId);
            }
        });
        // Lists record ids that passed the pre-pass; the same ids select needEffectBills.
        LOG.info("needEffectChgRecordIds:{},", needEffectChgRecordIds);

        List<DynamicObject> needEffectBills =
            Arrays.stream(bills).filter(bill -> needEffectChgRecordIds.contains(bill.getLong("affrecord")))
                .collect(Collectors.toList());
        // No bill left to process, so the map is returned as loaded: no record is rebuilt and
        // effectUpdateBillVID is not called.
        if(CollectionUtils.isEmpty(needEffectBills)){
            LOG.info("needEffectBills is empty");
            return chgRecordMap;
        }

        // Only id and number are read, because these rows serve number-to-id lookups. They also
        // reach processPoChgType directly and processChargePerson through assignNumDyMapping.
        DynamicObject[] poAssignmentDys =
            assignmentServiceHelper.queryOriginalArray("id,number",
                new QFilter[] {new QFilter("number", "in", allAssignmentNumberSet)});
        Map<String, DynamicObject> assignNumDyMapping = Arrays.stream(poAssignmentDys)
            .collect(Collectors.toMap(it -> it.getString("number"),
                it -> it, (v1, v2) -> v1));
        // Turns the before-change assignment numbers into ids in bill order, skipping numbers with
        // no matching assignment.
        List<Long> beforePoAssignmentIds = Lists.newArrayListWithExpectedSize(assignNumDyMapping.size());
        for (String bbAssignmentNumber : bbAssignmentNumberList) {
            DynamicObject assignDy = assignNumDyMapping.get(bbAssignmentNumber);
            if (!HRObjectUtils.isEmpty(assignDy)) {
                beforePoAssignmentIds.add(assignDy.getLong("id"));
            }
        }

        DynamicObject[] empPosOrgRelByIds =
            empPosOrgRelServiceHelper.loadDynamicObjectArray(new QFilter[] {
                new QFilter("id", "in", empPosOrgRelIds)
            });
        DynamicObject[] empPosOrgRelByAssignIds =
            empPosOrgRelServiceHelper.loadDynamicObjectArray(
                new QFilter[] {
                    new QFilter("assignment.id", "in", beforePoAssignmentIds)
                        .and(new QFilter("isdeleted", "=",
                            Boolean.FALSE)).and(new QFilter("iscurrentdata",
                                "=", Boolean.TRUE))});
        LOG.info("Got chgRecordMap keys: {} and chgRecordIds: {}.", chgRecordMap.keySet(), chgRecordIds);
        // Assignment ids for type-"4" bills without a relation id. Their non-deleted relation rows
        // are loaded further down.
        Set<Long> chargeTerminateAssignIdList = getChargeTerminateAssignIdList(bills, assignNumDyMapping);

        // Before-change employee ids of all bills, including skipped ones and zeros, loaded from
        // "hrpi_employee" in one call.
        List<Long> beforeEmployeeIds = Arrays.stream(bills).map(it -> it.getLong("bb_em_tid.id"))
            .collect(Collectors.toList());
        HRBaseServiceHelper empServiceHelper = new HRBaseServiceHelper("hrpi_employee");
        DynamicObject[] empDys = empServiceHelper.loadDynamicObjectArray(beforeEmployeeIds.toArray());
        Map<Long, DynamicObject> empMap = Arrays.stream(empDys)
            .collect(Collectors.toMap(it -> it.getLong("id"), it -> it, (oldValue, newValue) -> oldValue));
        // Reserves one new employee id per bill whose after-change employee type is "2".
        List<Long> newEmpIds =
            Arrays.stream(
                ORM.create().genLongIds("hrpi_employee", newEmpIdSize.get())).boxed()
                .collect(Collectors.toList());

        HRBaseServiceHelper empEntRelServiceHelper = new HRBaseServiceHelper("hrpi_empentrel");
        DynamicObject[] empEntRels = empEntRelServiceHelper.loadDynamicObjectArray(new QFilter[] {
            new QFilter("employee", "in", beforeEmployeeIds)});
        // empEntRelMap keeps one current relation per employee, the first current row found.
        // empEntRelGroupMap keeps every row per employee sorted by ascending startdate; for
        // example, rows starting in periods 3, 1 and 2 come out ordered 1, 2, 3.
        Map<Long, DynamicObject> empEntRelMap = Arrays.stream(empEntRels)
            .filter(item -> item.getBoolean("iscurrentdata"))
            .collect(Collectors.toMap(it -> it.getLong("employee.id"), it -> it,
                (oldValue, newValue) -> oldValue));
        Map<Long, List<DynamicObject>> empEntRelGroupMap = Arrays.stream(empEntRels)
            .collect(Collectors.groupingBy(it -> it.getLong("employee.id")))
            .entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry ->
                entry.getValue().stream().sorted(Comparator.comparing(o -> o.getDate("startdate")))
                    .collect(Collectors.toList())));
        // One new employee-enterprise relation id per bill whose "ba_e_chgtype" is "2".
        List<Long> newEmpEntRelIds =
            Arrays.stream(
                ORM.create().genLongIds("hrpi_empentrel", newEmpEntRelSize.get()))
                .boxed().collect(Collectors.toList());

        DynamicObject[] chgCategoryDys = chgCategoryServiceHelper.queryOriginalArray("id,chgevent.id",
            new QFilter[] {
                new QFilter("id", "in", chgCategorySet)
            });
        Map<Long, DynamicObject> chgCategoryMap = Arrays.stream(chgCategoryDys)
            .collect(Collectors.toMap(it -> it.getLong("id"), it -> it, (oldValue, newValue) -> oldValue));

        // Loads file mappings by id. Their target entities plus the five fixed ones form the
        // entity set used to fetch classifications and, further down, timeline model types for the
        // extension processors.
        Map<Long, DynamicObject> fileMappingItemMap = FileMapManagerRepository.queryByIds(fileMappingSet, null);
        Set<String> allTargetEntityNumbers = getAllTargetEntityNumbers(fileMappingItemMap);
        Map<String, String> entityAndClassify = ChgUtils.getEntityAndClassify(Lists.newArrayList(allTargetEntityNumbers));

        // Assignment, company-area, business-unit and main-assignment lookups are built exactly as
        // in the submit path.
        Map<Long, DynamicObject> assignmentMap =
            Arrays.stream(assignmentServiceHelper.loadDynamicObjectArray(allAssignmentIdSet.toArray()))
                .collect(Collectors.toMap(it -> it.getLong("id"),
                    it -> it, (oldValue, newValue) -> oldValue));

        DynamicObject[] companyAreas =
            empPosOrgRelServiceHelper.load(String.join(",",
                "assignment", "company"),
                new QFilter[] {new QFilter("assignment.id", "in", allAssignmentIdSet)
                    .and(new QFilter("iscurrentdata",
                        "=", Boolean.TRUE)
                        .and(new QFilter("isdeleted",
                            "=", Boolean.FALSE))
                        .and(
                            new QFilter("isprimary", "=",
                                "1")))});
        Map<Long, Long> companyAreaMap = Arrays
            .stream(companyAreas)
            .collect(Collectors.toMap(it -> it.getLong("assignment.id"),
                it -> it.getLong(String.join(".", "company",
                    "companyarea", "id")),
                (oldValue, newValue) -> oldValue));

        List<Long> baPoAdminOrgBoIds = Arrays.stream(bills)
            .map(bill -> bill.getDynamicObject("ba_po_adminorg"))
            .filter(Objects::nonNull).map(dy -> dy.getLong("boid"))
            .collect(Collectors.toList());
        Map<Long, DynamicObject> hrBuMap = HRServiceUtil.getHrBu(baPoAdminOrgBoIds);

        // One new assignment id per bill with after-change assignment type "2".
        List<Long> newAssignmentIds =
            Arrays.stream(ORM.create().genLongIds("hrpi_assignment", newAssignmentSize.get()))
                .boxed().collect(Collectors.toList());

        DynamicObject businessTypeDy =
            new HRBaseServiceHelper("hbss_bussinessfield").loadOne(103010L);
        DynamicObject orgTypeDy =
            new HRBaseServiceHelper("haos_otclassify").loadOne(1010L);
        // 获取员工对应的主任职经历
        List<Long> employeeIds = assignmentMap.values().stream()
            .map(it -> it.getLong("employee.id"))
            .collect(Collectors.toList());
        DynamicObject[] mainAssignments =
            assignmentServiceHelper.load(
                "number",
                new QFilter[] {
                    new QFilter("employee", "in", employeeIds),
                    new QFilter("isdeleted", "=", Boolean.FALSE),
                    new QFilter("isprimary", "=",
                        "1")});
        Map<Long, String> mainAssignmentNumberMap = Arrays
            .stream(mainAssignments)
            .collect(Collectors.toMap(it -> it.getLong("id"),
                it -> it.getString("number"), (oldValue, newValue) -> oldValue));
        // 获取异动来源
        DynamicObject changeSource = new HRBaseServiceHelper("haos_changesource")
            .loadOne(1030L);
        // Current, non-deleted relations whose assignment number is among the collected numbers
        // and whose orgrelseq is among the collected sequences. The two "in" filters apply
        // independently of each other.
        DynamicObject[] latestEmpPosOrgRelDys = empPosOrgRelServiceHelper
            .load("id,startdate,iscurrentdata,assignment,orgrelseq",
                new QFilter[] {
                    new QFilter("assignment.number", "in", chargeAssignmentNumberList),
                    new QFilter("orgrelseq", "in", chargeOrgRelSeqList),
                    new QFilter("isdeleted", "=", Boolean.FALSE),
                    new QFilter("iscurrentdata", "=", Boolean.TRUE)
                });
        // All non-deleted relation rows of the terminate assignments, current or not.
        DynamicObject[] empPosByAssignIdList =
            empPosOrgRelServiceHelper.load("id,startdate,iscurrentdata,assignment,orgrelseq",
                new QFilter[] {
                    new QFilter("isdeleted", "=", Boolean.FALSE),
                    new QFilter("assignment", "in", chargeTerminateAssignIdList),
                });
        // These ids join empPosOrgRelIds only now, after empPosOrgRelByIds was loaded. They widen
        // the charge-person query but not that earlier array.
        if (HRArrayUtils.isNotEmpty(empPosByAssignIdList)) {
            empPosOrgRelIds.addAll(Arrays.stream(empPosByAssignIdList)
                .map(it -> it.getLong("id")).collect(Collectors.toSet()));
        }

        HRBaseServiceHelper chargePersonServiceHelper =
            new HRBaseServiceHelper("haos_chargeperson");
        // Charge persons with datastatus "1" attached to any collected relation id.
        DynamicObject[] chargePersons =
            chargePersonServiceHelper.loadDynamicObjectArray(new QFilter[] {
                new QFilter("empposorgrel.id", "in", empPosOrgRelIds),
                new QFilter("datastatus", "=", "1")
            });

        // Timeline model types for the same entity set, passed to both extension processors.
        Map<String, String> timelineModelTypeMap = ChgUtils.getTimelineModelTypeMap(allTargetEntityNumbers);

        DynamicObject posTypeDy = new HRBaseServiceHelper("hbss_postype")
            .loadOne("id,postcategory", 1010L);
        String privacyPropJson = ChgUtils.getPrivacyPropJson();

        LOG.info("ChgRecordService-assembleChgRecord query end cost:{} ms", System.currentTimeMillis() - startTime);

        // Final loop: applies the same skip rules as the pre-pass, then rebuilds each remaining
        // record.
        for (DynamicObject bill : bills) {
            Long chgRecordId = bill.getLong("affrecord");
            DynamicObject chgRecord = chgRecordMap.get(chgRecordId);
            if (null == chgRecord) {
                LOG.info("Bill[{}]'s chgRecord:[{}] is empty.", bill.getString("id"),
                    chgRecordId);
                continue;
            } else if (HRStringUtils.equals("1",
                chgRecord.getString("datastatus"))) {
                LOG.info("Ignore chgRecord[id:{}] for dataStatus.", chgRecord.get("id"));
                continue;
            }

            // 处理变动记录的变动生效日期
            Date effectiveDate = bill.getDate("b_effectivedate");
            // Effective-date order: the bill's date overwrites the record's. Without it, the
            // record's existing date is kept, and today is used and stored only when both are
            // missing.
            if (effectiveDate != null) {
                chgRecord.set("effecttime", effectiveDate);
            } else {
                effectiveDate = chgRecord.getDate("effecttime");
                // 变动生效日期为空时默认当前日期
                if (effectiveDate == null) {
                    effectiveDate = HRDateTimeUtils.truncateDate(new Date());
                    chgRecord.set("effecttime", effectiveDate);
                }
            }

            // 如果存在变动记录,先清空关联的实体和属性
            chgRecord.getDynamicObjectCollection("paramentry").clear();
            // "paramentry" and "attparamentry" are rebuilt from scratch. "entryentity" keeps every
            // row except those for person flow and charge person, so rows for other entities
            // written earlier are not removed here.
            chgRecord.getDynamicObjectCollection("attparamentry").clear();
            // 移除个人信息流转记录和主管的实体记录
            chgRecord.getDynamicObjectCollection("entryentity")
                .removeIf(it -> HRStringUtils.equals("hpfs_personflow", it.getString("chgentity.number"))
                    || HRStringUtils.equals("haos_chargeperson", it.getString("chgentity.number")));

            DynamicObject chgAction = bill.getDynamicObject("affaction");
            DynamicObject fileMapping = fileMappingItemMap.get(chgAction
                .getLong("filemapping.id"));
            // A missing mapping is only logged, and processing continues with null. The processors
            // then run in a fixed order: employee, employee-enterprise relation, assignment,
            // position relation, charge person, person flow, extension entries, extension fields.
            if (fileMapping == null) {
                LOG.warn("fileMapping is null");
            } else {
                LOG.info("fileMapping[id={}, number={}].", fileMapping.getString("id"),
                    fileMapping.getString("number"));
            }

            // 处理 员工信息变动
            PerChgBillTplAssembleUtils.processEmpChgType(bill, chgRecord, empMap, newEmpIds, fileMapping, privacyPropJson);
            // 处理 员工任职经历关系变动
            PerChgBillTplAssembleUtils.processEmpEntRelChgType(bill, chgRecord, empEntRelMap, empEntRelGroupMap, chgCategoryMap,
                newEmpEntRelIds, fileMapping, privacyPropJson);
            // 处理 任职经历变动
            PerChgBillTplAssembleUtils.processAssignmentChgType(
                bill,
                chgRecord,
                true,
                assignmentMap,
                companyAreaMap,
                hrBuMap,
                newAssignmentIds,
                businessTypeDy,
                orgTypeDy,
                mainAssignmentNumberMap,
                fileMapping, privacyPropJson);
            // 处理 任职及关联组织信息变动
            PerChgBillTplAssembleUtils.processPoChgType(
                bill,
                chgRecord,
                true,
                empPosOrgRelByIds,
                empPosOrgRelByAssignIds,
                poAssignmentDys,
                fileMapping,
                orgTypeDy,
                posTypeDy, privacyPropJson);
            // 处理 主管变动
            PerChgBillTplAssembleUtils.processChargePerson(bill, chgRecord, changeSource, latestEmpPosOrgRelDys, assignNumDyMapping, empPosByAssignIdList, chargePersons, privacyPropJson);
            // 处理 个人信息流转记录变动
            PerChgBillTplAssembleUtils.processPersonFlow(
                bill, chgRecord, privacyPropJson);
            // 处理 时间轴扩展实体数据
            PerChgBillTplAssembleUtils.processExtendEntry(bill, chgRecord, fileMapping
                , entityAndClassify, timelineModelTypeMap, privacyPropJson);
            // 处理 多主档扩展字段
            PerChgBillTplAssembleUtils.processExtendFields(bill, chgRecord, fileMapping
                , entityAndClassify, timelineModelTypeMap, privacyPropJson);
            // Bill types differ in which after-side employee fields they declare, hence the
            // containsKey guards below.
            DataEntityPropertyCollection properties = bill.getDynamicObjectType().getProperties();
            // 重新设置员工id(新员工为生成的id)
            long afterEmpId = bill.getLong("ba_em_tid");
            // After-change employee: the record's employee is set to a new empty "hrpi_employee"
            // object that carries only the id, instead of a loaded employee row. "employee_id" is
            // set to the same id.
            if (0L != afterEmpId) {
                DynamicObject employee = new HRBaseServiceHelper("hrpi_employee")
                    .generateEmptyDynamicObject();
                employee.set("id", afterEmpId);

                chgRecord.set("employee", employee);
                chgRecord.set("employee_id", afterEmpId);
                chgRecord.set("name",
                    properties.containsKey("ba_em_name")
                        ? bill.get("ba_em_name") : "-TODO");
                chgRecord.set("number", bill.get("ba_em_empnumber"));
                //isAppend是否追溯，若关联人员存在有效期大于当前变动生效日期的变动记录，则该变动记录追溯
                List<DynamicObject> dys = chgRecordInfoByEmpForAppend.get(afterEmpId);
                if (HRCollUtil.isNotEmpty(dys)) {
                    Date finalEffectiveDate = effectiveDate;
                    boolean isAppend = dys.stream().anyMatch(item -> item.getDate("effecttime") != null && item.getDate("effecttime").after(finalEffectiveDate));
                    chgRecord.set("isappend", isAppend);
                } else {
                    chgRecord.set("isappend", false);
                }
            } else {
                // Before-change employee: both the employee object and its id are copied from the
                // bill, and name and number fall back to that employee's values.
                chgRecord.set("employee", bill.get("bb_em_tid"));
                chgRecord.set("employee_id", bill.get("bb_em_tid.id"));
                String baEmName = properties.containsKey("ba_em_name")
                    ? bill.getString("ba_em_name") : null;
                chgRecord.set("name",
                    HRStringUtils.isEmpty(baEmName) ? bill.get("bb_em_tid.name")
                        : baEmName);
                String baEmEmpNumber = properties.containsKey("ba_em_empnumber")
                    ? bill.getString("ba_em_empnumber") : null;
                chgRecord.set("number",
                    HRStringUtils.isEmpty(baEmEmpNumber)
                        ? bill.get("bb_em_tid.empnumber") : baEmEmpNumber);
                // "isappend" becomes true when any other approved record of this employee takes
                // effect strictly after effectiveDate, and false otherwise.
                List<DynamicObject> dys = chgRecordInfoByEmpForAppend.get(bill.getLong("bb_em_tid.id"));
                if (HRCollUtil.isNotEmpty(dys) && effectiveDate != null) {
                    Date finalEffectiveDate = effectiveDate;
                    boolean isAppend = dys.stream().anyMatch(item -> item.getDate("effecttime") != null && item.getDate("effecttime").after(finalEffectiveDate));
                    chgRecord.set("isappend", isAppend);
                } else {
                    chgRecord.set("isappend", false);
                }
            }
        }
        // Called once, after all records are rebuilt, with the bills that passed the pre-pass. The
        // returned map also still holds the records that were skipped.
        PerChgBillTplAssembleUtils.effectUpdateBillVID(needEffectBills.toArray(new DynamicObject[0]));
        return chgRecordMap;
    }

    /**
     * 获取目标实体编码
     */
    public Set<String> getAllTargetEntityNumbers(Map<Long, DynamicObject> fileMappingItemMap) {
        // Starts with five fixed entities, so they are always included even when no mapping is
        // given.
        Set<String> allTargetEntityNumbers = Sets.newHashSetWithExpectedSize(16);
        allTargetEntityNumbers.add("hrpi_employee");
        allTargetEntityNumbers.add("hrpi_empentrel");
        allTargetEntityNumbers.add("hrpi_assignment");
        allTargetEntityNumbers.add("hrpi_empposorgrel");
        allTargetEntityNumbers.add("haos_chargeperson");
        if (!CollectionUtils.isEmpty(fileMappingItemMap)) {
            // For each mapping, two filters over "entryentity" pick rows. The first takes "entry_"
            // source entries other than the two emppos entries. The second takes
            // "n_extinfo_fields" rows that have a target entity.
            fileMappingItemMap.values().forEach(fileMappingItem -> {
                // 获取映射配置的子实体列表，包含时间轴实体和自定义实体
                List<DynamicObject> entryItems = fileMappingItem.getDynamicObjectCollection(
                        "entryentity").stream()
                    .filter(it -> it.getString("sourceentry").startsWith("entry_"))
                    .filter(it -> !HRStringUtils.equals("entry_b_emppos", it.getString("sourceentry"))
                        && !HRStringUtils.equals("entry_a_emppos", it.getString("sourceentry")))
                    .collect(Collectors.toList());
                // 根据目标实体数据,获取目标实体编码
                List<DynamicObject> propItems = fileMappingItem
                    .getDynamicObjectCollection("entryentity").stream().filter(
                        it -> HRStringUtils.equals("n_extinfo_fields",
                            it.getString("sourceentry")))
                    .filter(it -> null != it.getDynamicObject("targetentity"))
                    .collect(Collectors.toList());
                // Candidate rows contribute their target entity number, and blanks are skipped.
                DynamicObjectCollection candidateEntry = fileMappingItem.getDynamicObjectCollection("entryentity_c");
                for (DynamicObject entryItem : candidateEntry) {
                    String targetEntityNumber = entryItem.getString("targetentity_c.number");
                    if (HRStringUtils.isEmpty(targetEntityNumber)) {
                        continue;
                    }
                    allTargetEntityNumbers.add(targetEntityNumber);
                }
                // The other two sources contribute the string read from "targetentity.id"; the set
                // removes duplicates between them.
                Set<String> propItemTargetEntityNumbers = propItems.stream()
                    .map(propItem -> propItem.getString("targetentity.id"))
                    .collect(Collectors.toSet());
                Set<String> targetEntityNumbers =
                    entryItems.stream().map(it -> it.getString("targetentity.id"))
                        .collect(Collectors.toSet());
                allTargetEntityNumbers.addAll(targetEntityNumbers);
                allTargetEntityNumbers.addAll(propItemTargetEntityNumbers);
            });
        }
        return allTargetEntityNumbers;
    }

    /**
     * Returns, for every source entity named in the mappings' "entryentity_c", the rows of that
     * entity that belong to the given candidates, grouped by candidate id. It runs one query per
     * source entity.
     */
    public Map<String, Map<Long, List<DynamicObject>>> getCandidateSourceEntityMap(Set<Long> candidateIdSet,
                                                                                   DynamicObject[] fileMappingItems) {
        Map<String, String> allSourceEntityFieldMap = new HashMap<>(16);
        Arrays.stream(fileMappingItems).forEach(fileMappingItem -> {
            DynamicObjectCollection candidateEntry = fileMappingItem.getDynamicObjectCollection("entryentity_c");
            // Field list per source entity: subentry rows flagged "writepersoninfo_c", each
            // written as "sourcefieldtag_c" or "sourceentrykey_c.sourcefieldtag_c", joined by
            // commas. For example, a row with key "k" and tag "f" plus a row with tag "g" and no
            // key give "k.f,g". Two rows for the same entity in one mapping are concatenated with
            // a comma.
            Map<String, String> sourceEntityFieldMap = candidateEntry.stream().collect(Collectors.toMap(
                entryItem -> entryItem.getString("sourceentity_c.number"),
                entryItem -> entryItem.getDynamicObjectCollection("subentryentity_c").stream().filter(subEntryItem -> subEntryItem.getBoolean(
                    "writepersoninfo_c")).map(subEntryItem -> {
                    String sourceEntryKey = subEntryItem.getString("sourceentrykey_c");
                    if (HRStringUtils.isEmpty(sourceEntryKey)) {
                        return subEntryItem.getString("sourcefieldtag_c");
                    }
                    return String.join(".", sourceEntryKey, subEntryItem.getString("sourcefieldtag_c"));
                }).collect(Collectors.joining(",")), (oldValue, newValue) -> oldValue + "," + newValue));
            // putAll lets a later mapping's field list for an entity replace an earlier mapping's.
            if (!CollectionUtils.isEmpty(sourceEntityFieldMap)) {
                allSourceEntityFieldMap.putAll(sourceEntityFieldMap);
            }
        });
        // One filter for each query shape: "hcf_candidate" is matched on its own id, and other
        // entities on their "candidate" reference.
        QFilter candidateFilter = new QFilter("candidate", "in", candidateIdSet);
        QFilter candidateIdFilter = new QFilter("id", "in", candidateIdSet);
        // Entities with an empty name or field list are dropped. For the rest, both branches
        // return rows grouped by candidate id, so the inner maps have the same shape.
        Map<String, Map<Long, List<DynamicObject>>> sourceEntityMap = allSourceEntityFieldMap.entrySet().stream()
            .filter(it -> HRStringUtils.isNotEmpty(it.getKey())
                && HRStringUtils.isNotEmpty(it.getValue()))
            .collect(Collectors.toMap(Map.Entry::getKey, sourceEntityFieldItem -> {
                String sourceEntityFieldItemKey = sourceEntityFieldItem.getKey();
                String sourceEntityFieldItemValue = sourceEntityFieldItem.getValue();
                if (HRStringUtils.equals("hcf_candidate", sourceEntityFieldItemKey)) {
                    DynamicObject[] dys = new HRBaseServiceHelper(sourceEntityFieldItemKey).load(
                        sourceEntityFieldItemValue,
                        new QFilter[]{candidateIdFilter});
                    return Arrays.stream(dys)
                        .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("id")));
                } else {
                    // "candidate" is appended to the selected fields because the rows are grouped
                    // by "candidate.id" right after.
                    sourceEntityFieldItemValue = sourceEntityFieldItemValue + "," + "candidate";
                    DynamicObject[] dys = new HRBaseServiceHelper(sourceEntityFieldItemKey)
                        .load(sourceEntityFieldItemValue, new QFilter[]{candidateFilter});
                    return Arrays.stream(dys).collect(
                        Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("candidate.id")));
                }
            }, (oldValue, newValue) -> oldValue));
        return sourceEntityMap;
    }

    /**
     * Handles bills with before-change type "4" and no relation id. The assignment is looked up by
     * "bb_po_assignnum" when that number matches a loaded assignment; otherwise the bill's
     * "bb_a_tid.id" is used. For example, an unknown number with "bb_a_tid" 0 adds 0.
     */
    private Set<Long> getChargeTerminateAssignIdList(DynamicObject[] bills, Map<String, DynamicObject> assignNumDyMapping) {
        Set<Long> chargeTerminateAssignIdList = Sets.newHashSetWithExpectedSize(bills.length);
        Arrays.stream(bills).forEach(bill -> {
            String lastBbPoChgType = bill.getString("bb_po_chgtype");
            long lastBbEmpPosOrgRelId = bill.getLong("bb_po_tid.id");
            if (HRStringUtils.equals("4", lastBbPoChgType)
                && 0L == lastBbEmpPosOrgRelId) {
                long beforePoAssignmentId = bill.getLong("bb_a_tid.id");
                if (HRStringUtils.isNotEmpty(bill.getString("bb_po_assignnum"))) {
                    DynamicObject assignmentDy = assignNumDyMapping.get(bill.getString("bb_po_assignnum"));
                    if (null != assignmentDy) {
                        beforePoAssignmentId = assignmentDy.getLong("id");
                    }
                }
                chargeTerminateAssignIdList.add(beforePoAssignmentId);
            }
        });
        return chargeTerminateAssignIdList;
    }

    /**
     * Finds the approved records ("datastatus" "1") of the given employees and groups them by
     * employee id. It excludes the given record ids, the CHG_CATEGORY_INFO_CHANGE category and the
     * "hrpi_assignmentmag" source.
     */
    private Map<Long, List<DynamicObject>> getChgRecordMap(Set<Long> empIds, Set<Long> chgRecordIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hpfs_chgrecord");
        // Only id, employee and effecttime are read, which is all the "isappend" comparison needs.
        DynamicObject[] chgRecordDys = serviceHelper.queryOriginalArray("id,employee,effecttime", new QFilter[]{
            new QFilter("employee.id", "in", empIds),
            new QFilter("id", "not in", chgRecordIds),
            new QFilter("chgcategory", "!=", CHG_CATEGORY_INFO_CHANGE),
            new QFilter("datastatus", "=", "1"),
            new QFilter("billsource", "!=", "hrpi_assignmentmag")
        });
        // An employee with no matching record has no key, so the callers' lookup returns null and
        // they set "isappend" to false.
        Map<Long, List<DynamicObject>> groupByEmpId = Arrays.stream(chgRecordDys).collect(Collectors.groupingBy(item -> item.getLong("employee")));
        LOG.debug("isAppend###groupByEmpId-size：{},keySet：{}", groupByEmpId.size(), groupByEmpId.keySet());
        return groupByEmpId;
    }
}
