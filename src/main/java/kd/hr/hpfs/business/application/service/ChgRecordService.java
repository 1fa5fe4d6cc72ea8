/*
 * Reads HR change records (hpfs_chgrecord) and their entries, and turns them into plain maps for
 * API callers. getChgInfoByRecordId and getChgInfoDetailByRecordId load one record and pass it
 * through validate and formatResult. formatResult writes the header fields, then either raw
 * per-entry data or boid/vid maps grouped by change mode, with person and employee data added
 * afterwards. getFlowOutPersonCount counts records by narrowing from positions to assignment rows
 * to flow-out entries. getChgRecord maps caller-supplied ids ("signs") to their change records.
 * The class keeps no mutable state, so every call works only on its own arguments and fresh
 * queries.
 */
package kd.hr.hpfs.business.application.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.domain.perchg.executor.enums.ChgRecordStatusEnum;
import kd.hr.hpfs.business.domain.utils.ChgApiDataReturnUtils;
import kd.hr.hpfs.business.domain.utils.RepositoryUtils;
import kd.hr.hpfs.business.infrastructure.client.hrpi.CmpEmpRepository;
import kd.hr.hpfs.business.infrastructure.client.hrpi.DepEmpRepository;
import kd.hr.hpfs.common.constants.PerModelConstants;
import kd.hr.hpfs.common.enums.ChgSign2EntityNumberEnum;
import kd.hr.hpfs.common.enums.FlowTypeEnum;
import kd.hr.hpfs.common.model.ChgRecordQueryModel;
import kd.hr.hpfs.common.model.ResponseResult;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgFlowTypeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;

/**
 * 变动记录服务类
 */
public class ChgRecordService {
    /**
     * The single shared instance handed out by getInstance. All fields are static final helpers or
     * the logger, so concurrent callers share nothing that changes.
     */
    private static final ChgRecordService CHG_RECORD_SERVICE = new ChgRecordService();

    /**
     * Helpers bound to entity numbers. The record helper both loads whole records with their
     * entries and counts records in getFlowOutPersonCount. The entry helper is used only by the
     * flow-out query.
     */
    private static final HRBaseServiceHelper CHG_RECORD_HELPER = new HRBaseServiceHelper("hpfs_chgrecord");
    private static final HRBaseServiceHelper CHG_RECORD_ENTRY_HELPER = new HRBaseServiceHelper("hpfs_chgrecordentry");
    /**
     * The assignment helper is queried by position in getFlowOutPersonCount. The depemp helper
     * resolves a row's depemp boid to its person and employee in addPersonAndEmployee.
     */
    private static final HRBaseServiceHelper HRPI_EMPPOSORGREL_HELPER = new HRBaseServiceHelper("hrpi_empposorgrel");
    private static final HRBaseServiceHelper HRPI_DEPEMP_HELPER = new HRBaseServiceHelper("hrpi_depemp");

    private static final Log LOG = LogFactory.getLog(ChgRecordService.class);

    public static ChgRecordService getInstance(){
        return CHG_RECORD_SERVICE;
    }

    /**
     * 根据变动记录Id获取数据
     *
     * @param recordId 变动记录id
     */
    public Map<String, Object> getChgInfoByRecordId(Long recordId) {
        // Loads the record with its entries by id. A missing record comes back from validate as a
        // non-empty message and a failure reply. Any exception becomes a failure reply: the
        // localized prefix plus the exception message, with an empty data map. Callers therefore
        // always get a formatted map and never an exception.
        try {
            DynamicObject chgRecord = CHG_RECORD_HELPER.loadDynamicObject(new QFilter("id", "=", recordId));
            // 获取校验结果
            String errorMsg = this.validate(chgRecord);
            if (!StringUtils.isEmpty(errorMsg)) {
                return ChgApiDataReturnUtils.formatDataReturned(false, errorMsg, new HashMap<>(0));
            }

            // false selects the id form: boid/vid maps grouped by change mode, completed with
            // person and employee data.
            Map<String, Object> res = this.formatResult(chgRecord, false);
            return ChgApiDataReturnUtils.formatDataReturned(true, null, res);
        } catch (Exception e) {
            LOG.error("CHG_HPFS_ERROR getChgInfoByRecordId recordId:{}", recordId, e);
            String errMsg = String.format(Locale.ROOT,
                    ResManager.loadKDString("事务变动内部错误。%s", "ChgRecordService_0", "hr-hpfs-business", new Object[0]),
                    e.getMessage());
            return ChgApiDataReturnUtils.formatDataReturned(false, errMsg, new HashMap<>(0));
        }
    }

    /**
     * 根据变动记录id获取详细数据
     *
     * @param recordId 变动记录id
     */
    public Map<String, Object> getChgInfoDetailByRecordId(Long recordId) {
        // Same flow as getChgInfoByRecordId. The only difference is that formatResult gets true,
        // which returns raw before/after values per entry and skips person/employee completion.
        try {
            DynamicObject chgRecord = CHG_RECORD_HELPER.loadDynamicObject(new QFilter("id", "=", recordId));
            // 获取校验结果
            String errorMsg = this.validate(chgRecord);
            if (!StringUtils.isEmpty(errorMsg)) {
                return ChgApiDataReturnUtils.formatDataReturned(false, errorMsg, new HashMap<>(0));
            }

            Map<String, Object> res = this.formatResult(chgRecord, true);
            return ChgApiDataReturnUtils.formatDataReturned(true, null, res);
        } catch (Exception e) {
            LOG.error("CHG_HPFS_ERROR getChgInfoDetailByRecordId recordId:{}", recordId, e);
            String errMsg = String.format(Locale.ROOT,
                    ResManager.loadKDString("事务变动内部错误。%s", "ChgRecordService_0", "hr-hpfs-business", new Object[0]),
                    e.getMessage());
            return ChgApiDataReturnUtils.formatDataReturned(false, errMsg, new HashMap<>(0));
        }
    }

    /**
     * 数据校验
     *
     * @param chgRecord 变动记录
     */
    private String validate(DynamicObject chgRecord) {
        // Only checks that the record exists. An existing record gives an empty string, which the
        // callers read as a pass through StringUtils.isEmpty.
        String errorMsg = "";
        //判断变动记录是否存在
        if (chgRecord == null) {
            LOG.warn("校验变动记录: 变动记录不存在, chgRecord为null");
            errorMsg = String.format(Locale.ROOT,
                ResManager.loadKDString("%s变动记录不存在。", "ChgRecordService_1", "hr-hpfs-business", new Object[0]), errorMsg);
        }
        return errorMsg;
    }

    /**
     * 格式化输出结果
     *
     * @param chgRecord 变动记录
     * @param isDetail  是否为详细数据
     */
    private Map<String, Object> formatResult(DynamicObject chgRecord, boolean isDetail) {
        // Writes header fields first, then "data". completePersonAndEmployee reads "data" back out
        // of the map, so it must run after that put. Its unchecked cast holds only in the
        // non-detail branch, where formatId produced the list.
        Map<String, Object> map = new HashMap<>(16);

        // 格式化变动记录主单和变动单信息
        this.formatRecordAndBillInfo(map, chgRecord);
        // 查询变动记录分录
        DynamicObjectCollection collection = chgRecord.getDynamicObjectCollection("entryentity");
        // 处理分录数据
        map.put("data", isDetail ? this.formatDetail(collection) : this.formatId(collection));

        //补充加工数据
        if (!isDetail) {
            this.completePersonAndEmployee(collection, map);
        }

        return map;
    }

    /**
     * Branches on the number of rows from formatId. With one row, the person and employee entries
     * of the record are attached to it directly. With several rows, each row is resolved through
     * its own depemp. A null or empty list is only logged. The list is put back under "data"; it
     * is the same object.
     */
    private void completePersonAndEmployee(DynamicObjectCollection collection, Map<String, Object> map) {
        // This cast is valid because formatResult stored formatId's result under "data" when
        // isDetail was false.
        List<Map<String, Map<String, Object>>> list = (List<Map<String, Map<String, Object>>>) map.get("data");
        if (list != null && list.size() == 1) {
            //格式化自然人
            formatUniqueMap(collection, "hrpi_person", list);

            //格式化企业人
            formatUniqueMap(collection, "hrpi_employee", list);

        } else if (list != null && list.size() > 1) {
            addPersonAndEmployee(collection, list);
        } else {
            LOG.warn("补充自然人企业人: 四层人数据列表为空, 跳过补充");
        }
        map.put("data", list);
    }

    /**
     * Selects entries of the given entity. If there are none, no key is added to any row. If there
     * are several, entries with an empty chgmode are dropped and the lowest chgmode by string
     * order wins. For example, modes "B" and "A" give the "A" entry.
     */
    private void formatUniqueMap(DynamicObjectCollection collection, String entityName, List<Map<String, Map<String, Object>>> list) {
        List<DynamicObject> entityEntries = collection.stream().filter(row -> HRStringUtils.equals(entityName, row.getString("chgentity.number"))).collect(Collectors.toList());
        if (null == entityEntries || entityEntries.size() == 0) {
            LOG.info("格式化唯一映射: 变动记录分录中不存在对应实体, entityName[{}], 跳过", entityName);
            return;
        }

        DynamicObject entityEntry = entityEntries.size() == 1 ? entityEntries.get(0) : entityEntries.stream().filter(row -> HRStringUtils.isNotEmpty(row.getString("chgmode"))).sorted((row1, row2) -> row1.getString("chgmode").compareTo(row2.getString("chgmode"))).findFirst().get();
        // 根据变动方式获取对应数据
        String chgMode = entityEntry.getString("chgmode");
        // For ADD_NEW the after id and version are reported. For every other mode the before id
        // and version are used.
        long boid;
        long vid;
        if (HRStringUtils.equals(chgMode, ChgModeEnum.ADD_NEW.getChgMode())) {
            boid = entityEntry.getLong("idafter");
            vid = entityEntry.getLong("vidafter");
        } else {
            boid = entityEntry.getLong("idbefore");
            vid = entityEntry.getLong("vidbefore");
        }
        Map<String, Object> res = this.formatBoidVid(boid, vid, chgMode, "");
        // The same map instance is stored in every row, so changing it through one row changes it
        // in all.
        list.forEach(row -> row.put(entityName, res));
    }

    /**
     * Indexes person and employee entries by idafter. If two entries share an idafter, the later
     * one wins. For each row with a depemp boid, it runs one hrpi_depemp query to get the person
     * and employee ids, then matches them against that index. Rows without a depemp map, or whose
     * boid is null or 0, are left unchanged.
     */
    private void addPersonAndEmployee(DynamicObjectCollection collection, List<Map<String, Map<String, Object>>> list) {
        Map<Long, DynamicObject> personEmployeeIdEntryMap = new HashMap<>();
        for (DynamicObject chgRecordEntry : collection) {
            if (!HRStringUtils.equals("hrpi_employee", chgRecordEntry.getString("chgentity.number"))
                    && !HRStringUtils.equals("hrpi_person", chgRecordEntry.getString("chgentity.number"))) {
                continue;
            }
            // Keyed on idafter so the person.id and employee.id read from depemp can find the
            // entry directly.
            personEmployeeIdEntryMap.put(chgRecordEntry.getLong("idafter"), chgRecordEntry);

        }
        list.forEach(row -> {
            Map<String, Object> depEmpMap = row.get("hrpi_depemp");
            if (depEmpMap != null && depEmpMap.size() > 0) {
                Long boid = (Long) depEmpMap.get("boid");
                if (boid == null || boid == 0) {
                    return;
                }
                // One query per row. With many rows this means as many lookups.
                DynamicObject depemp = HRPI_DEPEMP_HELPER.queryOne("person,employee", boid);
                if (depemp != null) {
                    long personId = depemp.getLong("person.id");
                    long employeeId = depemp.getLong("employee.id");
                    buildResData(personId, personEmployeeIdEntryMap, row, collection, "hrpi_person");
                    buildResData(employeeId, personEmployeeIdEntryMap, row, collection, "hrpi_employee");
                } else {
                    LOG.warn("添加自然人企业人: 根据boid未查询到组织人, boid[{}], 跳过", boid);
                }
            }
        });
    }

    /**
     * Prefers the entry whose idafter equals the id taken from depemp. Otherwise it falls back to
     * the first entry of that entity in the collection. For example, person id 100 with only one
     * hrpi_person entry, whose idafter is 200, still gets that entry. If the record has no entry
     * of the entity, the row gets no key for it.
     */
    private void buildResData(Long id, Map<Long, DynamicObject> personEmployeeIdEntryMap, Map<String, Map<String, Object>> row, DynamicObjectCollection collection, String entityName) {
        DynamicObject chgRecordEntry = personEmployeeIdEntryMap.get(id);
        if (chgRecordEntry != null) {
            row.put(entityName, buildEntryData(chgRecordEntry));
        } else {
            DynamicObject entityEntry = collection.stream().filter(row1 -> HRStringUtils.equals(entityName, row1.getString("chgentity.number"))).findAny().orElse(null);
            if (entityEntry != null) {
                row.put(entityName, buildEntryData(entityEntry));
            } else {
                LOG.info("构建结果数据: 变动记录分录中未找到对应实体数据, entityName[{}], id[{}], 跳过", entityName, id);
            }
        }
    }

    /**
     * Uses the same mode rule as formatUniqueMap: the after ids for ADD_NEW, the before ids
     * otherwise. No flowtype is added, because the empty string makes formatBoidVid omit it.
     */
    private Map<String, Object> buildEntryData(DynamicObject chgRecordEntry) {
        String chgMode = chgRecordEntry.getString("chgmode");
        long boid;
        long vid;
        if (HRStringUtils.equals(chgMode, ChgModeEnum.ADD_NEW.getChgMode())) {
            boid = chgRecordEntry.getLong("idafter");
            vid = chgRecordEntry.getLong("vidafter");
        } else {
            boid = chgRecordEntry.getLong("idbefore");
            vid = chgRecordEntry.getLong("vidbefore");
        }
        return this.formatBoidVid(boid, vid, chgMode, "");
    }

    /**
     * 格式化变动记录主单和变动单信息
     *
     * @param map       目标map
     * @param chgRecord 变动记录
     */
    private void formatRecordAndBillInfo(Map<String, Object> map, DynamicObject chgRecord) {
        // 变动大类id
        map.put("chgCategoryId", chgRecord.getLong("chgcategory.id"));
        // 变动动作id
        map.put("chgActionId", chgRecord.getLong("chgaction.id"));
        // 校验规则id
        map.put("chgRuleId", chgRecord.getLong("chgrule.id"));
        // 生效时间
        map.put("effectTime", chgRecord.getDate("effecttime").getTime());
        // 数据状态
        map.put("datastatus", chgRecord.getString("datastatus"));
        // 事件源实体
        map.put("eventEntity", chgRecord.getString("evententity.number"));
        // 事件id
        map.put("eventId", chgRecord.getLong("event"));
        // 单据id
        map.put("billId", chgRecord.getLong("bill"));
        // 单据编号
        map.put("billNo", chgRecord.getString("billno"));
        // 单据来源
        map.put("billSource", chgRecord.getString("billsource.number"));
    }

    /**
     * 处理详情数据
     *
     * @param collection 分录数据
     */
    private List<Map<String, Object>> formatDetail(DynamicObjectCollection collection) {
        // Each entry becomes one map: "entity" plus these five values copied as stored, with no
        // conversion. Entry order is kept, and an empty collection gives an empty list.
        List<String> entryFields = Arrays.asList("chgmode", "databefore", "dataafter", "assignment", "dataid");

        return collection.stream().map(dyn -> {
            Map<String, Object> map = new HashMap<>(8);
            // 变动对象
            map.put("entity", dyn.getString("chgentity.number"));
            // 变动方式、变动前数据、变动后数据、是否赋值、数据id
            entryFields.forEach(entryField -> map.put(entryField, dyn.get(entryField)));
            return map;
        }).collect(Collectors.toList());
    }

    /**
     * 处理id列表
     *
     * @param collection 分录数据
     */
    private List<Map<String, Map<String, Object>>> formatId(DynamicObjectCollection collection) {
        // Only hrpi_cmpemp and hrpi_depemp entries take part, so rows built here never hold person
        // or employee data. completePersonAndEmployee adds those later. Unchanged entries of the
        // two entities are grouped once and reused as the fallback for every mode. Rows are
        // appended mode by mode in ChgModeEnum declaration order, and UNCHANGED itself also
        // produces rows.
        List<Map<String, Map<String, Object>>> idList = new ArrayList<>(10);

        List<String> entityList = Arrays.asList("hrpi_cmpemp", "hrpi_depemp");
        // 获取不需要变动的实体
        Map<String, List<DynamicObject>> mapOrigin = collection
                .stream()
                .filter(
                        row -> HRStringUtils.equals(row.getString("chgmode"), ChgModeEnum.UNCHANGED.getChgMode()) &&
                                entityList.contains(row.getString("chgentity.number")))
                .collect(Collectors.groupingBy(row -> row.getString("chgentity.number")));
        // 通过变动方式遍历处理数据
        Arrays.stream(ChgModeEnum.values())
                .forEach(chgModeEnum -> formatChangeMap(collection, entityList, mapOrigin, chgModeEnum.getChgMode(), idList));
        return idList;
    }

    /**
     * 格式化变动数据
     *
     * @param collection 分录数据
     * @param entityList 要处理的实体列表
     * @param mapOrigin  不需要变动的映射
     * @param chgMode    变动方式
     * @param idList     结果列表
     */
    private void formatChangeMap(
            DynamicObjectCollection collection,
            List<String> entityList,
            Map<String, List<DynamicObject>> mapOrigin, String chgMode,
            List<Map<String, Map<String, Object>>> idList) {
        // 获取当前变动方式的数据
        Map<String, List<DynamicObject>> map2change = collection.stream()
                .filter(row -> HRStringUtils.equals(row.getString("chgmode"), chgMode) && entityList.contains(row.getString("chgentity.number")))
                .collect(Collectors.groupingBy(row -> row.getString("chgentity.number")));
        // 判断数据有效性
        if (map2change.isEmpty() || map2change.get("hrpi_depemp") == null) {
            // A mode with cmpemp entries but no depemp entry adds no row at all.
            LOG.debug("该变动方式下无组织人数据或数据为空, chgMode[{}], 跳过", chgMode);
            return;
        }
        idList.addAll(this.formatChangeList(map2change, mapOrigin, chgMode));
    }

    /**
     * 处理变动数据列表
     *
     * @param map2Change     变动数据映射
     * @param mapUnchanged   不变数据映射
     * @param chgMode        变动方式
     */
    private List<Map<String, Map<String, Object>>> formatChangeList(Map<String, List<DynamicObject>> map2Change,
                                                                    Map<String, List<DynamicObject>> mapUnchanged,
                                                                    String chgMode) {
        // orgPersons is never null here, because formatChangeMap returns early without depemp
        // entries. One depemp entry gives one map. More than one gives a map per current depemp
        // version found.
        List<DynamicObject> orgPersons = map2Change.get("hrpi_depemp");
        List<Map<String, Map<String, Object>>> idList = new ArrayList<>(10);
        if (orgPersons == null || orgPersons.size() == 1) {
            idList.add(formatSingleOrg(map2Change, mapUnchanged, chgMode));
        } else {
            formatMultipleOrg(orgPersons, map2Change, mapUnchanged, idList, chgMode);
        }
        return idList;
    }

    /**
     * 处理单员工单任职数据
     *
     * @param map2Change   变动数据映射
     * @param mapUnchanged 不变数据映射
     * @param chgMode      变动模式
     */
    private Map<String, Map<String, Object>> formatSingleOrg(Map<String, List<DynamicObject>> map2Change,
                                                             Map<String, List<DynamicObject>> mapUnchanged,
                                                             String chgMode) {
        // For every entity in PERSON_MODEL_PAGES, the first changed entry wins, then the first
        // unchanged entry. Otherwise a warning is logged. Because the maps only hold cmpemp and
        // depemp, every other entity takes the warning branch.
        Map<String, Map<String, Object>> res = new HashMap<>(8);
        Arrays.stream(PerModelConstants.PERSON_MODEL_PAGES)
                .forEach(entityNumber -> {
                    if (map2Change.get(entityNumber) != null) {
                        DynamicObject dyn = map2Change.get(entityNumber).get(0);
                        String flowType = getFlowType(dyn, entityNumber);
                        // A non-zero after id or version wins; otherwise the before value is used.
                        // For example, idafter 0 and idbefore 55 give boid 55.
                        long boid = dyn.getLong("idafter") == 0L ? dyn.getLong("idbefore") : dyn.getLong("idafter");
                        long vid = dyn.getLong("vidafter") == 0L ? dyn.getLong("vidbefore") : dyn.getLong("vidafter");
                        res.put(entityNumber, this.formatBoidVid(boid, vid, chgMode, flowType));
                    } else if (mapUnchanged.get(entityNumber) != null) {
                        DynamicObject dyn = mapUnchanged.get(entityNumber).get(0);
                        String flowType = getFlowType(dyn, entityNumber);
                        res.put(entityNumber, this.formatBoidVid(dyn.getLong("idbefore"), dyn.getLong("vidbefore"),
                                ChgModeEnum.UNCHANGED.getChgMode(), flowType));
                    } else {
                        LOG.warn(String.format("CHG_HPFS_WARN formatSingleOrg , both change & unChange are null, chgMode:%s,"
                                + "  entityName:%s", chgMode, entityNumber));
                    }
                });
        // If no cmpemp came from the record's entries, it is derived from the current depemp
        // version.
        if (res.get("hrpi_cmpemp") != null) {
            return res;
        }
        this.completeCmpEmp(res);
        return res;
    }

    /**
     * 添加所属管理范围数据
     *
     * @param res 结果映射
     */
    private void  completeCmpEmp(Map<String, Map<String, Object>> res) {
        // Runs two current-version lookups: depemp by the boid already in res, then the cmpemp
        // that depemp points to. The result is stored as UNCHANGED with no flowtype. If either
        // lookup finds nothing, res keeps no cmpemp key.
        String selectField = "id, boid, cmpemp";
        // Without a depemp map, the query runs with boid 0.
        long depEmpId = res.get("hrpi_depemp") == null ? 0L : (long) res.get("hrpi_depemp").get("boid");
        QFilter boIdFilter = new QFilter("boid", "=", depEmpId);
        DynamicObject depEmpDyn = DepEmpRepository.getInstance().queryOne(selectField, new QFilter[]{boIdFilter, RepositoryUtils.isCurrentVersion()} );
        if (depEmpDyn == null) {
            LOG.info("补充所属管理范围: 未查询到组织人数据, depEmpId[{}], 跳过", depEmpId);
            return;
        }
        long cmpEmpId = depEmpDyn.getLong("cmpemp.id");
        QFilter cmpBoIdFilter = new QFilter("boid", "=", cmpEmpId);
        String cmpEmpSelectField = "id, boid, sourcevid";
        DynamicObject cmpEmpDyn = CmpEmpRepository.getInstance().queryOne(cmpEmpSelectField, new QFilter[]{cmpBoIdFilter, RepositoryUtils.isCurrentVersion()});
        if (cmpEmpDyn == null) {
            LOG.info("补充所属管理范围: 未查询到所属管理范围数据, cmpEmpId[{}], 跳过", cmpEmpId);
            return;
        }
        // The cmpemp's sourcevid is reported as its vid.
        res.put("hrpi_cmpemp", this.formatBoidVid(cmpEmpDyn.getLong("boid"), cmpEmpDyn.getLong("sourcevid"),
                ChgModeEnum.UNCHANGED.getChgMode(), ""));
    }

    /**
     * 处理单员工多任职数据
     *
     * @param orgPersons   组织人列表
     * @param map2Change   变动数据映射
     * @param mapUnchanged 不变数据映射
     * @param idList       结果列表
     * @param chgMode      变动方式
     */
    private void formatMultipleOrg(List<DynamicObject> orgPersons,
                                   Map<String, List<DynamicObject>> map2Change,
                                   Map<String, List<DynamicObject>> mapUnchanged,
                                   List<Map<String, Map<String, Object>>> idList,
                                   String chgMode) {
        // Collects the idbefore of every depemp entry of this mode and fetches their current
        // versions in one query. Each returned depemp yields one row, in query order. Entries with
        // no current version yield no row, so the row count can be lower than the entry count.
        String selectFields = "id, cmpemp,boid, employee,person";
        List<Long> boids = orgPersons.stream().map(row -> row.getLong("idbefore")).collect(Collectors.toList());
        QFilter idFilter = new QFilter("boid", "in", boids);
        DynamicObject[] dyns = DepEmpRepository.getInstance().query(selectFields, new QFilter[]{idFilter, RepositoryUtils.isCurrentVersion()});
        Arrays.stream(dyns)
                .forEach(dyn -> {
                    Map<String, Map<String, Object>> res = new HashMap<>(8);
                    long personId = dyn.getLong("person.id");
                    // Each of the four entities is matched by id against this mode's entries, then
                    // against unchanged ones. Person and employee never match here, because only
                    // cmpemp and depemp entries reach these maps.
                    this.putPersonModel(map2Change, mapUnchanged, "hrpi_person", personId, res, chgMode);
                    long employeeId = dyn.getLong("employee.id");
                    this.putPersonModel(map2Change, mapUnchanged, "hrpi_employee", employeeId, res, chgMode);
                    long cmpEmpId = dyn.getLong("cmpemp.id");
                    this.putPersonModel(map2Change, mapUnchanged, "hrpi_cmpemp", cmpEmpId, res, chgMode);
                    // depemp is matched by the boid of the queried version itself.
                    long depEmpId = dyn.getLong("boid");
                    this.putPersonModel(map2Change, mapUnchanged, "hrpi_depemp", depEmpId, res, chgMode);
                    idList.add(res);
                });
    }

    /**
     * 设置人员模型数据
     *
     * @param map2Change   变动数据映射
     * @param mapUnchanged 不变数据映射
     * @param entityName   实体名称
     * @param boid         实体ID
     * @param res          结果映射
     * @param chgMode      变动方式
     */
    private void putPersonModel(Map<String, List<DynamicObject>> map2Change,
                                Map<String, List<DynamicObject>> mapUnchanged,
                                String entityName,
                                long boid,
                                Map<String, Map<String, Object>> res,
                                String chgMode) {
        // 尝试从变动数据中获取
        List<DynamicObject> changeList = map2Change.get(entityName);
        // Looks for an entry whose idafter equals boid: first among this mode's entries, reported
        // with chgMode, then among unchanged ones, reported as UNCHANGED. If neither holds a
        // match, res gets no key for the entity.
        if (changeList != null) {
            DynamicObject changeDyn = changeList.stream()
                    .filter(row -> row.getLong("idafter") == boid)
                    .findFirst()
                    .orElse(null);
            if (changeDyn != null) {
                String flowType = getFlowType(changeDyn, entityName);
                res.put(entityName, this.formatBoidVid(changeDyn.getLong("idafter"), changeDyn.getLong("vidafter"), chgMode, flowType));
                return;
            }
        }
        // 如果未在变动数据中找到，尝试从未变动数据中获取
        List<DynamicObject> unChangeList = mapUnchanged.get(entityName);
        if (unChangeList != null) {
            unChangeList.stream()
                    .filter(row -> row.getLong("idafter") == boid)
                    .findFirst()
                    .ifPresent(changeDyn -> {
                        String flowType = getFlowType(changeDyn, entityName);
                        res.put(entityName, this.formatBoidVid(changeDyn.getLong("idafter"), changeDyn.getLong("vidafter"),
                                ChgModeEnum.UNCHANGED.getChgMode(), flowType));
                    });
        }

    }

    /**
     * 根据分录实体获取流动类型
     *
     * @param dyn        分录数据
     * @param entityName 实体名称
     * @return 流动类型
     */
    private String getFlowType(final DynamicObject dyn, final String entityName) {
        // Only depemp carries a flow type, and a blank one becomes FLOW_UNRELATED. Other entities
        // get an empty string, which keeps "flowtype" out of formatBoidVid's map.
        if (HRStringUtils.equals(entityName, "hrpi_depemp")) {
            String flowType = dyn.getString("flowtype");
            return HRStringUtils.isEmpty(flowType) ? ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType() : flowType;
        }
        return "";
    }

    /**
     * 根据变动方式返回id和vid列表
     *
     * @param boid    id
     * @param vid     vid
     * @param chgMode 变动方式
     * @param flowType 流动类型
     */
    private Map<String, Object> formatBoidVid(Long boid, Long vid, String chgMode, String flowType) {
        // Builds the map shared by all id outputs. For example, (10L, 20L, mode, "") gives
        // {boid=10, vid=20, chgmode=mode} with no flowtype key.
        Map<String, Object> map = new HashMap<>(4);
        map.put("boid", boid);
        map.put("vid", vid);
        map.put("chgmode", chgMode);
        if (HRStringUtils.isNotEmpty(flowType)) {
            map.put("flowtype", flowType);
        }
        return map;
    }

    /**
     * 根据岗位统计流出的变动记录数量
     *
     * @return Map<String,Object>
     */
    public Map<String, Object> getFlowOutPersonCount(Map<String, Object> params) {
        // Expects startTime and endTime as Date, positionId as a list of ids, and
        // chgEventAndCategory as a list of maps with "chgevent" and an optional "chgcategory". It
        // narrows in three stages, and each stage needs the previous one's ids. Stage one finds
        // assignment rows on those positions. Stage two finds flow-out entries on those rows.
        // Stage three counts the matching records. An empty stage returns a success reply with 0.
        LOG.info("ChgRecordService-->getFlowOutPersonCount,param:{}", params);
        //获取入参
        Date startTime = (Date) params.get("startTime");
        Date endTime = (Date) params.get("endTime");
        List<Long> positionIdList = (List<Long>) params.get("positionId");
        List<Map<String, List<Long>>> chgEventAndCategoryList = (List<Map<String, List<Long>>>) params.get("chgEventAndCategory");
        QFilter positionIdListFilter = new QFilter("position", "in", positionIdList);
        QFilter businessStatusFilter = new QFilter("businessstatus", "=", "2");
        QFilter dataStatusFilter = new QFilter("datastatus", "!=", "-2");
        // Both ends of the creation-time window are inclusive. The same window is applied to
        // effecttime in the last stage.
        QFilter createTimeFilter = new QFilter("createtime", ">=", startTime).and(new QFilter("createtime", "<=", endTime));
        //根据岗位查询人员任职经历
        DynamicObject[] empPosOrgRelDyArr = HRPI_EMPPOSORGREL_HELPER.query("id", new QFilter[]{positionIdListFilter, businessStatusFilter, dataStatusFilter, createTimeFilter});
        if (empPosOrgRelDyArr == null || empPosOrgRelDyArr.length == 0) {
            LOG.info("统计人员流出: 根据岗位未查询到任职经历, positionIdList[{}], 返回0", positionIdList);
            return ChgApiDataReturnUtils.formatDataReturned(true, null, 0);
        }
        List<Long> empPosOrgRelIdList = Arrays.stream(empPosOrgRelDyArr).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        LOG.info("ChgRecordService-->getFlowOutPersonCount,empPosOrgRelIdList:{}", empPosOrgRelIdList);
        QFilter idBeforeFilter = new QFilter("idbefore", "in", empPosOrgRelIdList);
        QFilter chgEntityFilter = new QFilter("chgentity", "=", "hrpi_empposorgrel");
        QFilter flowTypeFilter = new QFilter("flowtype", "=", FlowTypeEnum.OUT.getValue());
        //根据四层人人员任职经历id查询变动记录分录
        DynamicObject[] recordEntryArr = CHG_RECORD_ENTRY_HELPER.query("chgrecord", new QFilter[]{idBeforeFilter, chgEntityFilter, flowTypeFilter});
        if (recordEntryArr == null || recordEntryArr.length == 0) {
            LOG.info("统计人员流出: 根据任职经历未查询到流出变动记录分录, empPosOrgRelIdList.size[{}], 返回0", empPosOrgRelIdList.size());
            return ChgApiDataReturnUtils.formatDataReturned(true, null, 0);
        }
        //查询变动记录
        List<Long> recordIdList = Arrays.stream(recordEntryArr).map(dynamicObject -> dynamicObject.getLong("chgrecord.id")).collect(Collectors.toList());
        // recordIdList can hold the same record more than once when several entries point to it.
        // The "in" filter matches each record once, so the count is per record, not per entry.
        LOG.info("ChgRecordService-->getFlowOutPersonCount,recordIdList:{}", recordIdList);
        QFilter recordIdListFilter = new QFilter("id", "in", recordIdList);
        QFilter transactionStatusFilter = new QFilter("datastatus", "=", ChgRecordStatusEnum.CHANGED.getCode());
        QFilter dateFilter = new QFilter("effecttime", ">=", startTime).and(new QFilter("effecttime", "<=", endTime));
        //事务大类
        QFilter eventAndCategoryQFilter = new QFilter("chgcategory.chgevent", "=", chgEventAndCategoryList.get(0).get("chgevent"));
        // The first group seeds the filter and later groups are OR-ed onto it. Each group is event
        // equals chgevent, AND category in chgcategory when that key is present. For example,
        // [{chgevent:E1, chgcategory:[C1,C2]}, {chgevent:E2}] gives (event E1 and category in
        // C1,C2) or event E2.
        if (chgEventAndCategoryList.get(0).get("chgcategory") != null) {
            eventAndCategoryQFilter.and(new QFilter("chgcategory", "in", chgEventAndCategoryList.get(0).get("chgcategory")));
        }
        for (int i = 1; i < chgEventAndCategoryList.size(); i++) {
            QFilter qFilter = new QFilter("chgcategory.chgevent", "=", chgEventAndCategoryList.get(i).get("chgevent"));
            if (chgEventAndCategoryList.get(i).get("chgcategory") != null) {
                qFilter.and(new QFilter("chgcategory", "in", chgEventAndCategoryList.get(i).get("chgcategory")));
            }
            eventAndCategoryQFilter.or(qFilter);
        }
        LOG.info("ChgRecordService-->getFlowOutPersonCount,eventAndCategoryQFilter:{}", eventAndCategoryQFilter);
        // count计算变动记录并返回
        QFilter[] qFilterArr = {recordIdListFilter, transactionStatusFilter, dateFilter, eventAndCategoryQFilter};
        // The count applies all four filters together: the ids from stage two, CHANGED status, the
        // effective-time window, and the event/category condition.
        return ChgApiDataReturnUtils.formatDataReturned(true, null, CHG_RECORD_HELPER.count("hpfs_chgrecord", qFilterArr));
    }

    /**
     * 通过标识查询变动记录
     *
     * @return Map<String, Object>
     */
    public Map<String, Object> getChgRecord(Map<String, Object> params) {
        // Expects sign, signList and optionally status, chgcategory and chgevent in params.
        // Business exceptions become bizError and any other exception becomes serverError. Every
        // path ends in the ResponseResult turned into a plain Map through a JSON round trip.
        LOG.info("ChgRecordService-->getChgRecord,param:{}", params);
        ResponseResult result = new ResponseResult();
        try {
            ChgRecordQueryModel chgRecordQueryModel = parseParams2ChgRecordQueryModel(params, result);
            // 查询四层人
            QFilter filter = new QFilter("chgentity", "=", chgRecordQueryModel.getEntityNumber())
                    .and(new QFilter("idbefore", "in", chgRecordQueryModel.getSignList()));
            HRBaseServiceHelper recordEntryHelper = new HRBaseServiceHelper("hpfs_chgrecordentry");
            // Finds entries of the entity mapped from sign whose idbefore is one of the requested
            // ids. Only the record reference and idbefore are read.
            DynamicObject[] recordEntry = recordEntryHelper.queryOriginalArray("chgrecord, idbefore", new QFilter[]{filter});
            if (recordEntry == null || recordEntry.length == 0) {
                LOG.info("查询变动记录: 根据四层人未查询到变动记录分录, entityNumber[{}], signList[{}], 返回空",
                        chgRecordQueryModel.getEntityNumber(), chgRecordQueryModel.getSignList());
                // Nothing matched, so the result is a success with an empty data map, not an
                // error.
                return (Map<String, Object>) JSON.parseObject(JSON.toJSONString(result.success(new HashMap<>())), Map.class);
            }
            // 将标识对应到变动记录上
            Map<Long, List<Long>> idRecordMap = Arrays.stream(recordEntry)
                    .collect(Collectors.groupingBy(row -> row.getLong("idbefore")))
                    .entrySet()
                    .stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, row -> row.getValue().stream().map(entry -> entry.getLong("chgrecord")).collect(Collectors.toList())));
            // 查询id
            List<Long> recordIds = idRecordMap.values().stream().flatMap(Collection::stream).distinct().collect(Collectors.toList());
            // 查询变动记录
            HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("hpfs_chgrecord");
            // idRecordMap links each sign to the records whose entries carry it as idbefore. For
            // example, sign 7 in entries of records 100 and 101 gives 7→[100,101]. recordIds is
            // the distinct union, further narrowed here by the optional status, category and
            // event.
            QFilter recordQFilter = buildQueryChgRecordQFilter(recordIds, chgRecordQueryModel);
            DynamicObject[] records = recordHelper.loadDynamicObjectArray(new QFilter[]{recordQFilter});
            if (records == null || records.length == 0) {
                LOG.info("查询变动记录: 未查询到变动记录, recordIds[{}], 返回空", recordIds);
                return (Map<String, Object>) JSON.parseObject(JSON.toJSONString(result.success(new HashMap<>())), Map.class);
            }
            // 查询事务变动大类表
            List<Long> chgcategoryIds = Arrays.stream(records).map(record -> record.getLong("chgcategory.id")).distinct().collect(Collectors.toList());
            QFilter chgcategoryQFilter = new QFilter("id", "in", chgcategoryIds);
            HRBaseServiceHelper categoryHelper = new HRBaseServiceHelper("hpfs_chgcategory");
            DynamicObject[] categoryArr = categoryHelper.loadDynamicObjectArray(new QFilter[]{chgcategoryQFilter});
            // Maps each category id to its event object. buildResult uses it for event id and
            // name. A category without an event gets no key (toMap rejects a null value).
            Map<Long, DynamicObject> categoryEventMap = Arrays.stream(categoryArr)
                    .filter(category -> category.getDynamicObject("chgevent") != null)
                    .collect(Collectors.toMap(category -> category.getLong("id"),
                            category -> category.getDynamicObject("chgevent")));
            // 查询四层人
            QFilter recordFilter = new QFilter("chgrecord", "in", recordIds);
            // Reloads all entries of the matched records, of every entity. This lets buildResult
            // report each entity's sign alongside the record.
            DynamicObject[] recordEntryDetail = recordEntryHelper.queryOriginalArray("chgrecord, idbefore,chgentity", new QFilter[]{recordFilter});
            // 构建结果映射
            Map<Long, List<Map<String, Object>>> data = buildResult(chgRecordQueryModel.getSignList(), idRecordMap, records, recordEntryDetail, categoryEventMap);
            //构造正常返回值
            result.success(data);
        } catch (KDBizException bizException) {
            //加入异常信息
            result.bizError(bizException.getMessage());
            LOG.error("ChgRecordService-->getChgRecord bizError", bizException);
        } catch (Exception exception) {
            result.serverError(exception.getMessage());
            LOG.error("ChgRecordService-->getChgRecord error, the result is", exception);
        }
        return (Map<String, Object>) JSON.parseObject(JSON.toJSONString(result), Map.class);
    }

    /**
     * 参数转化成为实体
     */
    private ChgRecordQueryModel parseParams2ChgRecordQueryModel(Map<String, Object> params, ResponseResult result) throws KDBizException {
        // Params are turned into the model through a JSON round trip, and any parse failure
        // becomes a KDBizException. A null sign or signList is rejected. The sign must map to an
        // entity number through ChgSign2EntityNumberEnum, or the call fails as a business error.
        ChgRecordQueryModel chgRecordQueryModel = new ChgRecordQueryModel();
        try {
            chgRecordQueryModel = SerializationUtils.fromJsonString(JSON.toJSONString(params), ChgRecordQueryModel.class);
        } catch (Exception ex) {
            throw new KDBizException("parse params error, please check param");
        }
        if (null == chgRecordQueryModel.getSign()) {
            throw new KDBizException("params sign is empty");
        }
        if (null == chgRecordQueryModel.getSignList()) {
            throw new KDBizException("params signList is empty");
        }
        chgRecordQueryModel.setEntityNumber(ChgSign2EntityNumberEnum.getEntityNumberBySign(chgRecordQueryModel.getSign()));
        if (HRObjectUtils.isEmpty(chgRecordQueryModel.getEntityNumber())) {
            LOG.error("sign convert to entityNumber exception, the sign is {}", chgRecordQueryModel.getSign());
            throw new KDBizException("param sign convert to entityNumber exception");
        }
        return chgRecordQueryModel;
    }

    /**
     * 构建查询变动记录的过滤条件
     *
     * @param recordIds           变动记录id列表
     * @param chgRecordQueryModel 查询参数
     */
    private QFilter buildQueryChgRecordQFilter(List<Long> recordIds, ChgRecordQueryModel chgRecordQueryModel) {
        // Starts from the candidate ids. A non-empty status list adds a datastatus "in" condition.
        // chgevent is checked through the record's category.
        QFilter recordQFilter = new QFilter("id", "in", recordIds);
        if (!HRObjectUtils.isEmpty(chgRecordQueryModel.getStatus())) {
            recordQFilter.and(new QFilter("datastatus", "in", chgRecordQueryModel.getStatus()));
        }
        if (null != chgRecordQueryModel.getChgcategory()) {
            recordQFilter.and(new QFilter("chgcategory", "=", chgRecordQueryModel.getChgcategory()));
        } else {
            // With no category given, records whose category is 0 are excluded.
            recordQFilter.and(new QFilter("chgcategory", "!=", 0));
        }
        if (null != chgRecordQueryModel.getChgevent()) {
            recordQFilter.and(new QFilter("chgcategory.chgevent", "=", chgRecordQueryModel.getChgevent()));
        }
        return recordQFilter;
    }

    /**
     * 构建查询结果
     *
     * @param signList      标识列表
     * @param idRecordMap   标识与变动记录映射
     * @param records       变动记录数组
     * @param recordEntry   变动记录分录数组
     * @param categoryEventMap 变动大类与变动事件映射
     * @return 结果映射
     */
    private Map<Long, List<Map<String, Object>>> buildResult(List<Long> signList, Map<Long, List<Long>> idRecordMap, DynamicObject[] records, DynamicObject[] recordEntry, Map<Long, DynamicObject> categoryEventMap) {
        // 将变动记录映射到id
        Map<Long, DynamicObject> recordMap = Arrays.stream(records).collect(Collectors.toMap(record -> record.getLong("id"), Function.identity()));
        // Entries are grouped by the record they belong to, so each record finds its own entries.
        Map<Long, List<DynamicObject>> recordEntryMap = Arrays.stream(recordEntry).collect(Collectors.groupingBy(entry -> entry.getLong("chgrecord")));
        // Every requested sign gets a key, holding an empty list when no record matched.
        // Collectors.toMap throws IllegalStateException if signList holds the same sign twice.
        Map<Long, List<Map<String, Object>>> result = signList.stream().collect(Collectors.toMap(
                sign -> sign,
                sign -> {
                    List<Long> recordIds = idRecordMap.get(sign);

                    if (null == recordIds) {
                        return new ArrayList<>();
                    }
                    // Ids dropped by buildQueryChgRecordQFilter are not in recordMap, so they are
                    // skipped here.
                    return recordIds.stream().filter(id -> null != recordMap.get(id))
                            .map(id -> {
                                Map<String, Object> record = new HashMap<>();

                                DynamicObject recordDy = recordMap.get(id);
                                List<DynamicObject> recordEntryDy = recordEntryMap.get(id);
                                DynamicObject chgCategory = recordDy.getDynamicObject("chgcategory");
                                DynamicObject chgEvent = categoryEventMap.get(chgCategory.getLong("id"));
                                // A null event means the category is missing from categoryEventMap
                                // or has no event. The record is then dropped by the nonNull
                                // filter below.
                                if (chgEvent == null) {
                                    LOG.warn("构建变动记录结果: 变动大类不存在, chgCategoryId[{}], recordId[{}], 跳过该记录", chgCategory.getLong("id"), id);
                                    return null;
                                }

                                record.put("id", id);
                                record.put("billNo", recordDy.getString("billno"));
                                record.put("billId", recordDy.getLong("bill"));
                                record.put("chgaction", recordDy.getLong("chgaction.id"));
                                record.put("chgactionName", recordDy.getString("chgaction.name"));
                                record.put("chgcategory", chgCategory.getLong("id"));
                                record.put("chgcategoryName", chgCategory.getString("name"));
                                record.put("chgevent", chgEvent.getLong("id"));
                                record.put("chgeventName", chgEvent.getString("name"));
                                record.put("status", recordDy.getString("datastatus"));

                                // Each entry adds a key named by its entity's sign, holding its
                                // idbefore. For example, a depemp entry with idbefore 55 adds
                                // depemp's sign→55. Entities without a sign are skipped, and for
                                // two entries of the same entity the later one wins.
                                recordEntryDy.stream().forEach(entry -> {
                                    String signStr = ChgSign2EntityNumberEnum.getSignByEntityNumber(entry.getString("chgentity"));
                                    if (!HRStringUtils.isEmpty(signStr)) {
                                        record.put(signStr, entry.getLong("idbefore"));
                                    }
                                });

                                return record;
                            })
                            // 跳过变动大类不存在的记录
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList());
                }
        ));
        // Keys are the requested signs and values are lists of record maps. A sign's list can be
        // empty.
        return result;
    }
}
