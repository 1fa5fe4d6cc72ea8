/*
 * Builds the data needed to re-onboard an employee by copying the employee's existing records into
 * newly created target objects, following the entity and field mapping that a change action
 * carries. The batch entry first validates the request and resolves one change action per
 * employee. It then loads a MappingContext per action and queries every source entity those
 * contexts name, for all requested employees at once. Finally it assembles each employee's result
 * in parallel. Assembly runs through assembleTargetDateByMappingAndHRPIMap, which hands plain
 * fields to setProp, entry rows to setEntryField and attachment-panel links to putHrpi2HcfMapping.
 */
package kd.hr.hpfs.business.application.service;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.domain.perchg.ChgActionRepository;
import kd.hr.hpfs.business.domain.utils.RepositoryUtils;
import kd.hr.hpfs.business.domain.utils.ResultBuilder;
import kd.hr.hpfs.business.domain.utils.ValidateHelper;
import kd.hr.hpfs.business.infrastructure.client.hrpi.HRPIEmployeeRepository;
import kd.hr.hpfs.common.entity.MappingContext;
import kd.hrmp.hrpi.common.enums.ErrorCodeEnum;
import kd.sdk.hr.common.bean.AttachementDto;

public class ChgDataProviderService {
    /**
     * Eagerly created singleton; getInstance always returns this same object, and the class has no
     * instance fields for callers to share.
     */
    private static final ChgDataProviderService CHG_DATA_PROVIDER_SERVICE = new ChgDataProviderService();

    public static ChgDataProviderService getInstance() {
        return CHG_DATA_PROVIDER_SERVICE;
    }

    private static final Log LOG = LogFactory.getLog(ChgDataProviderService.class);

    /**
     * 列表参数key
     */
    public static String PARAM_ONBOARD_DATA = "onboardData";
    /**
     * defaultChgActionId is used for any onboardData element that has no chgActionId key. The two
     * ONBOARD_DATA_KEY names are read inside each element, and at the top level of the request map
     * in the single-employee entry.
     */
    public static String PARAM_DEFAULT_CHGACTIONID = "defaultChgActionId";
    public static String ONBOARD_DATA_KEY_CHGACTIONID = "chgActionId";
    public static String ONBOARD_DATA_KEY_EMPLOYEEID = "employeeId";

    /**
     * hrpi实体到hcf实体的附件面板映射，key为hrpi实体编码
     */
    private static final Map<String, AttachementDto> attachmentPanelAp;
    static {
        // Each entry links a source entity to its target entity and to the attachment panel keys
        // on both sides. putHrpi2HcfMapping records links only for source entities listed here.
        // The map is wrapped read-only so it cannot change after class initialisation.
        Map<String, AttachementDto> map = new HashMap<>();
        map.put(
                "hrpi_perlgability",
                new AttachementDto(
                        "hrpi_perlgability",
                        "hcf_canlgability",
                        "attachmentpanelap_std",
                        "attachmentpanelap"));
        map.put(
                "hrpi_rsmpatinv",
                new AttachementDto(
                        "hrpi_rsmpatinv",
                        "hcf_rsmpatinv",
                        "attachmentpanelap_std",
                        "attachmentpanelap"));
        map.put(
                "hrpi_preworkexp",
                new AttachementDto(
                        "hrpi_preworkexp",
                        "hcf_canprework",
                        "attachmentpanelap_std",
                        "attachmentpanelap"));
        map.put(
                "hrpi_pereduexp",
                new AttachementDto(
                        "hrpi_pereduexp",
                        "hcf_caneduexp",
                        "attachmentpanelap_std",
                        "attachmentpanelap_std"));
        map.put(
                "hrpi_percre",
                new AttachementDto(
                        "hrpi_percre",
                        "hcf_cancre",
                        "attachmentpanelap_std",
                        "attachmentpanelap_std"));
        attachmentPanelAp = Collections.unmodifiableMap(map);
    }


    /**
     * 直接通过请求中的雇员id、动作id获取重入职所需信息
     *
     * @param requestMap 请求参数（employeeId、chgActionId）
     *
     * @return 所需信息
     */
    public Map<String, Map<String, Object>> getHCFInfoForReOnboardByRequestMap(Map<String, Object> requestMap) {
        LOG.info("ChgDataProviderService#getHCFInfoForReOnboard reuqestMap is {}", requestMap);
        // Both values are cast straight to Long, so the caller must supply Long objects; a missing
        // key gives null, which the next method turns into an empty map.
        Long employeeId = (Long)requestMap.get(ONBOARD_DATA_KEY_EMPLOYEEID);
        Long chgActionId = (Long)requestMap.get(ONBOARD_DATA_KEY_CHGACTIONID);
        return getHCFInfoForReOnboardByEmployeeIdAndChgactionId(employeeId, chgActionId);
    }

    /**
     * 批量获取重入职所需信息
     * <p>
     * 入参：map
     * |-onboardData:list
     * |-|-chgActionId
     * |-|-employeeId
     * |-defaultChgActionId
     *
     * @param requestMap 请求参数
     *
     * @return 所需信息，按雇员id分组
     */
    public Map<String, Object> listHCFInfoForReOnboard(Map<String, Object> requestMap) {
        LOG.info("ChgDataProviderService#listHCFInfoForReOnboard requestMap is {}", requestMap);
        // Only checks that both required keys are present; any error returns a failed result whose
        // message is the error set as a JSON array string.
        Set<String> errorSet = validateListHCFInfoForReOnboardRequestParam(requestMap);
        if (errorSet.size() > 0) {
            return ResultBuilder.failed(ErrorCodeEnum.VALIDATE_FAILED.getCode(),
                    JSONObject.toJSONString(errorSet)).get();
        }

        List<Map<String, Object>> onboardData = (List<Map<String, Object>>)requestMap.get(PARAM_ONBOARD_DATA);
        Long defaultChgActionId = (Long)requestMap.get(PARAM_DEFAULT_CHGACTIONID);
        // Builds employeeId to chgActionId, falling back to defaultChgActionId when an element has
        // no chgActionId key. Collectors.toMap throws if an employeeId repeats, so ids in
        // onboardData must be unique. Example: [{employeeId:1}, {employeeId:2, chgActionId:7}]
        // with default 5 gives {1=5, 2=7}.
        Map<Long, Long> empChgActionMap = onboardData.stream()
                .collect(
                        Collectors.toMap(map -> (Long)map.get(ONBOARD_DATA_KEY_EMPLOYEEID),
                                map -> (Long)map.getOrDefault(ONBOARD_DATA_KEY_CHGACTIONID, defaultChgActionId)));
        // One MappingContext per loaded action; the union of the source entities they name decides
        // which entities are queried below.
        Map<Long, MappingContext> mappingContextMap = getMappingContext(empChgActionMap.values()
                .stream()
                .collect(Collectors.toList()));
        LOG.info("ChgDataProviderService#listHCFInfoForReOnboard mappingContextMap is {}", mappingContextMap);
        if (null == mappingContextMap || mappingContextMap.size() == 0) {
            return ResultBuilder.failed(ErrorCodeEnum.VALIDATE_FAILED.getCode(),
                    JSONObject.toJSONString(errorSet)).get();
        }
        Set<String> allHrEntityNumber = mappingContextMap.values()
                .stream()
                .flatMap(mappingContext -> mappingContext.getPersonEntityNumbers().stream())
                .collect(Collectors.toSet());

        // Only employees the repository returns take part; requested ids with no employee record
        // drop out of empIds and never appear in the result.
        DynamicObject[] employeeDys = HRPIEmployeeRepository.getEmployeesById(new ArrayList<>(empChgActionMap.keySet()));
        Set<Long> empIds = Arrays.stream(employeeDys)
                .map(employeeDy -> employeeDy.getLong("id"))
                .collect(Collectors.toSet());
        Map<Long, Map<String, List<DynamicObject>>> empEntityDysMap = new HashMap<>();
        // One query per source entity covers all employees at once, instead of one query per
        // employee and entity.
        allHrEntityNumber.stream().forEach(entityNumber -> {
            QFilter qFilter = new QFilter("employee", "in", empIds);
            String empIdKey;
            // The employee entity is itself the subject, so it is matched on its own id and
            // limited to rows whose isdeleted is 0. Other entities are matched through their
            // employee reference. empIdKey names the property each row is grouped by.
            if (HRStringUtils.equals(entityNumber, "hrpi_employee")) {
                empIdKey = "id";
                qFilter = new QFilter("id", "in", empIds).and("isdeleted", "=", "0");
            } else {
                empIdKey = "employee.id";
            }
            DynamicObject[] entityDys = RepositoryUtils.queryDynamicObjects(entityNumber, null, qFilter);
            Map<Long, List<DynamicObject>> empIdEntityDysMap = Arrays.stream(entityDys)
                    .collect(Collectors.groupingBy(entityDy -> entityDy.getLong(empIdKey)));

            // Merges this entity's rows into employeeId -> entityNumber -> rows. The map is
            // written only here, on one thread, before the parallel stage reads it.
            empIdEntityDysMap.forEach((employeeId, values) -> {
                Map<String, List<DynamicObject>> entityDysMap = empEntityDysMap.computeIfAbsent(employeeId,
                        k -> new HashMap<>());
                List<DynamicObject> dys = entityDysMap.getOrDefault(entityNumber, new ArrayList<>());
                dys.addAll(values);
                entityDysMap.put(entityNumber, dys);
            });
        });

        // 并行组装，结果集需线程安全
        Map<Long, Map<String, Map<String, Object>>> resultData = new ConcurrentHashMap<>(employeeDys.length);
        // Only employees with at least one queried row and a loaded change action get an entry in
        // the result. Workers only read the shared maps and write into resultData, which is why
        // that map is concurrent.
        empEntityDysMap.keySet()
                .parallelStream()
                .forEach(empId -> {
                    Map<String, List<DynamicObject>> hrpiMap = empEntityDysMap.get(empId);
                    Long chgActionId = empChgActionMap.get(empId);
                    // mappingContextMap is keyed by action id, so employees sharing an action
                    // share one MappingContext.
                    MappingContext mappingContext = mappingContextMap.get(chgActionId);
                    if (null == mappingContext) {
                        return;
                    }
                    Map<String, Map<String, Object>> hcfMap = assembleTargetDateByMappingAndHRPIMap(hrpiMap,
                            mappingContext.getEntityNumberMap(),
                            mappingContext.getEntityNumberFieldMap());
                    resultData.put(empId, hcfMap);
                });
        return ResultBuilder.success(resultData).get();
    }

    /**
     * 获取重入职所需信息
     *
     * @param employeeId 雇员id
     *
     * @return 所需信息
     */
    public Map<String, Map<String, Object>> getHCFInfoForReOnboard(Long employeeId) {
        LOG.info("ChgDataProviderService#getHCFInfoForReOnboard employeeId is {}", employeeId);
        // Uses the action of the employee's most recent matching change record; if none is found
        // or the id is 0, a warning is logged and an empty map is returned.
        Long chgActionId = getLatestOnBoardChgActionIdByEmployeeId(employeeId);
        if (null == chgActionId || 0 == chgActionId) {
            LOG.warn("ChgDataProviderService#getHCFInfoForReOnboard getLatestOnBoardChgActionId is empty, employeeId is {}",
                    employeeId);
            return new HashMap<>();
        }
        return getHCFInfoForReOnboardByEmployeeIdAndChgactionId(employeeId, chgActionId);
    }

    private Map<String, Map<String, Object>> getHCFInfoForReOnboardByEmployeeIdAndChgactionId(Long employeeId,
            Long chgActionId) {
        // Null or zero ids short-circuit to an empty map, so callers always receive a non-null
        // map.
        if (null == chgActionId || 0 == chgActionId || null == employeeId || 0L == employeeId) {
            return new HashMap<>();
        }
        Map<Long, MappingContext> mappingContextMap = getMappingContext(Collections.singletonList(chgActionId));
        // If the action could not be loaded, there is no context under its id and an empty map is
        // returned.
        MappingContext mappingContext = mappingContextMap.get(chgActionId);
        if (null == mappingContext) {
            return new HashMap<>();
        }
        Map<String, List<DynamicObject>> hrpiMap = new HashMap<>();
        // The employee's rows of each source entity, matched as in the batch path.
        for (String entityNumber : mappingContext.getPersonEntityNumbers()) {
            QFilter qFilter = HRStringUtils.equals(entityNumber, "hrpi_employee")
                    ? new QFilter("id", "=", employeeId).and("isdeleted", "=", "0")
                    : new QFilter("employee", "=", employeeId);
            DynamicObject[] dys = RepositoryUtils.queryDynamicObjects(entityNumber, null, qFilter);
            if (dys.length > 0) {
                hrpiMap.put(entityNumber, Arrays.asList(dys));
            }
        }

        return assembleTargetDateByMappingAndHRPIMap(hrpiMap,
                mappingContext.getEntityNumberMap(),
                mappingContext.getEntityNumberFieldMap());
    }

    private Set<String> validateListHCFInfoForReOnboardRequestParam(Map<String, Object> requestMap) {
        Set<String> errorSet = Sets.newHashSet();
        // The helper adds messages to errorSet; a non-empty set makes the caller reject the
        // request.
        ValidateHelper validator = ValidateHelper.getInstance(errorSet);
        // 校验：必填字段
        validator.validateMustInput(PARAM_DEFAULT_CHGACTIONID, PARAM_ONBOARD_DATA).test(requestMap);
        return errorSet;
    }

    /**
     * 获取映射上下文
     *
     * @param chgActionIds 变动动作id
     *
     * @return 映射上下文
     */
    private Map<Long, MappingContext> getMappingContext(List<Long> chgActionIds) {
        // A null or empty load returns an empty map. Contexts are keyed by getChgActionId, so
        // lookups by the requested id rely on the built context reporting that same id.
        DynamicObject[] chgActionArr = ChgActionRepository.getInstance().loadDynamicObjectArray(chgActionIds.toArray());
        if (null == chgActionArr || chgActionArr.length == 0) {
            return new HashMap<>();
        }
        return Arrays.stream(chgActionArr)
                .map(
                        chgAction -> MappingContext.MappingContextBuilder.create().initContext(chgAction).analyseMapping()
                                .build())
                .collect(Collectors.toMap(MappingContext::getChgActionId, Function.identity()));
    }

    /**
     * 获取雇员最后一条入职变动记录的ChgActionId
     * @param employeeId 雇员id
     * @return ChgActionId
     */
    private Long getLatestOnBoardChgActionIdByEmployeeId(Long employeeId) {
        HRBaseServiceHelper chgRecordHelper = new HRBaseServiceHelper("hpfs_chgrecord");
        // The filters are combined with AND: change records whose entry touches the employee
        // entity with this employee as data id, under the given change event. Ordering by
        // effecttime descending makes queryOne return the latest record, or null when there is
        // none.
        QFilter chgEntityFilter = new QFilter("entryentity.chgentity", "=", "hrpi_employee");
        QFilter dataIdFilter = new QFilter("entryentity.dataid", "=", employeeId);
        QFilter chgEventFilter = new QFilter("chgcategory.chgevent", "=", 1010L);
        DynamicObject chgRecord = chgRecordHelper.queryOne("chgaction",
                new QFilter[]{chgEntityFilter, dataIdFilter, chgEventFilter},
                "effecttime desc");
        if (chgRecord == null) {
            return null;
        }
        // Only chgaction is selected; the id is read from the referenced action object.
        return chgRecord.getDynamicObject("chgaction").getLong("id");
    }

    /**
     * 根据实体映射，将hrpi实体数据映射到hcf实体数据中
     *
     * @param hrpiMap                所要映射的人力云数据
     * @param entityNumberMap        实体编码映射
     * @param entityNumberFieldMap   hcf-><hrpi->field>>
     *
     * @return hcf实体信息
     */
    private Map<String, Map<String, Object>> assembleTargetDateByMappingAndHRPIMap(Map<String, List<DynamicObject>> hrpiMap,
            Map<String, Set<String>> entityNumberMap, Map<String, Map<String, Map<String, String>>> entityNumberFieldMap) {
        // Maps each target entity number to {"hcfData": built target objects, "attMapping":
        // source-to-target attachment links}.
        Map<String, Map<String, Object>> result = new HashMap<>(32);

        // 遍历hcf实体与hrpi实体的映射
        for (Map.Entry<String, Set<String>> entityNumberEntry : entityNumberMap.entrySet()) {
            // Each target entity is built in its own try. An exception is logged and leaves only
            // that entity out of the result.
            try {
                String hcfEntityNumber = entityNumberEntry.getKey();
                Set<String> hrpiEntityNumbers = entityNumberEntry.getValue();
                List<DynamicObject> hcfDyns = new ArrayList<>(10);
                Map<String, String> hrpi2HcfMap = new HashMap<>(16);
                // The first target object always exists with a generated id. The one-to-one branch
                // fills it, and the one-to-many branch reuses it as copy 0.
                DynamicObject hcfDynFirst = HRBaseServiceHelper.create(hcfEntityNumber).generateEmptyDynamicObject();
                hcfDynFirst.set("id", ORM.create().genLongId(hcfEntityNumber));
                hcfDyns.add(hcfDynFirst);

                // Stays true until some source entity with rows fills the target; if none does,
                // the placeholder object is discarded at the end.
                boolean flag = true;

                for (String hrpiEntityNumber : hrpiEntityNumbers) {
                    DataEntityPropertyCollection properties = MetadataServiceHelper.getDataEntityType(
                            hcfEntityNumber).getProperties();

                    List<DynamicObject> hrpiDyns = hrpiMap.get(hrpiEntityNumber);
                    // With one source row, mapped fields are written into every target object
                    // built so far. So if an earlier source entity split the target into three
                    // copies, all three get the same values. Entry rows and the attachment link go
                    // only to the first object.
                    if (hrpiDyns != null && hrpiDyns.size() == 1) { // 一对一，直接匹配
                        DynamicObject hrpiDyn = hrpiDyns.get(0);
                        putHrpi2HcfMapping(hrpiEntityNumber, hrpi2HcfMap, hrpiDyn, hcfDyns.get(0));

                        Map<String, Map<String, String>> hrpiEntityNumberMap = entityNumberFieldMap.get(
                                hcfEntityNumber);
                        Map<String, String> fieldMap = hrpiEntityNumberMap.get(hrpiEntityNumber);

                        // With no field mapping for this pair, the attachment link is already
                        // recorded but no fields or entry rows are copied, and flag keeps its
                        // value.
                        if (CollectionUtils.isEmpty(fieldMap)) {
                            continue;
                        }

                        for (Map.Entry<String, String> fieldEntry : fieldMap.entrySet()) {
                            String hcfField = fieldEntry.getKey();
                            String hrpiField = fieldEntry.getValue();

                            for (DynamicObject hcfDyn : hcfDyns) {
                                // 存在属性才赋值
                                boolean anyMatch = properties.stream()
                                        .anyMatch(property -> property.getName().equals(hcfField));
                                if (anyMatch) {
                                    setProp(hcfDyn, hcfField, hrpiDyn, hrpiField, hcfEntityNumber, hrpiEntityNumber);
                                }
                            }
                        }
                        setEntryField(hcfDyns.get(0), hrpiDyn, fieldMap);
                        flag = false;
                    } else if (hrpiDyns != null && hrpiDyns.size() > 1 && hcfDyns.size() == 1) {
                        // 一对多，复制一份hcf
                        for (int i = 0; i < hrpiDyns.size(); i++) {
                            // With several source rows while the target is still single, one
                            // target object is made per row. Copy 0 is the existing object; each
                            // extra copy is a new empty object with its own generated id. Example:
                            // three rows give three target objects, and row i fills object i.
                            if (i > 0) {
                                DynamicObject hcfDyn = HRBaseServiceHelper.create(hcfEntityNumber)
                                        .generateEmptyDynamicObject();
                                hcfDyn.set("id", ORM.create().genLongId(hcfEntityNumber));
                                hcfDyns.add(hcfDyn);
                            }
                            DynamicObject hrpiDyn = hrpiDyns.get(i);
                            DynamicObject hcfDyn = hcfDyns.get(i);
                            // Each row and object pair gets its own attachment link, keyed by that
                            // row's id.
                            putHrpi2HcfMapping(hrpiEntityNumber, hrpi2HcfMap, hrpiDyn, hcfDyns.get(i));
                            Map<String, Map<String, String>> hrpiEntityNumberMap = entityNumberFieldMap.get(
                                    hcfEntityNumber);
                            Map<String, String> fieldMap = hrpiEntityNumberMap.get(hrpiEntityNumber);

                            // An empty field map skips only the rest of this row; the extra object
                            // was already added and stays in the list.
                            if (CollectionUtils.isEmpty(fieldMap)) {
                                continue;
                            }

                            for (Map.Entry<String, String> fieldEntry : fieldMap.entrySet()) {
                                String hcfField = fieldEntry.getKey();
                                String hrpiField = fieldEntry.getValue();

                                boolean anyMatch = properties.stream()
                                        .anyMatch(property -> property.getName().equals(hcfField));
                                if (anyMatch) {
                                    setProp(hcfDyn, hcfField, hrpiDyn, hrpiField, hcfEntityNumber, hrpiEntityNumber);
                                }
                            }

                            setEntryField(hcfDyn, hrpiDyn, fieldMap);
                        }
                        flag = false;
                    } else if (hrpiDyns != null && hrpiDyns.size() > 1 && hcfDyns.size() > 1) {
                        // 多对多，暂不处理
                        if (LOG.isWarnEnabled()) {
                            // Several rows when an earlier source entity has already split the
                            // target: nothing is copied, and only a warning is logged.
                            LOG.warn("not handle, hcfEntityNumber:{}, hrpiEntityNumber:{}", hcfEntityNumber,
                                    hrpiEntityNumber);
                        }
                    } else {
                        if (LOG.isWarnEnabled()) {
                            // No rows for this employee in this source entity; nothing is copied
                            // and flag keeps its value.
                            LOG.warn("not handle, hcfEntityNumber:{}, hrpiEntityNumber:{}", hcfEntityNumber,
                                    hrpiEntityNumber);
                        }
                    }
                }

                // No source entity filled the placeholder, so an empty list is returned instead of
                // an object holding only an id.
                if (flag) {
                    hcfDyns = new ArrayList<>();
                }

                // Both keys are always present, even when hcfData is empty or no attachment link
                // was recorded.
                Map<String, Object> hcfData = new HashMap<>(2);
                hcfData.put("hcfData", hcfDyns);
                hcfData.put("attMapping", hrpi2HcfMap);

                result.put(hcfEntityNumber, hcfData);
            } catch (Exception ex) {
                LOG.error("ChgDataProviderService#assembleTargetDateByMappingAndHRPIMap exception", ex);
            }
        }

        return result;
    }

    /**
     * The entry-row mapping travels inside fieldMap as a Base64-serialised value under the key
     * entryentity. It is deserialised into entry key -> (target entry field -> source entry
     * field). For each entry key, every row of the source object's same-named collection becomes a
     * new row in the target's collection, so both sides must use the same entry key. Rows are
     * appended, so running this twice on one target doubles its rows.
     */
    private void setEntryField(DynamicObject hcfDyn, DynamicObject hrpiDyn, Map<String, String> fieldMap) {
        if (fieldMap.containsKey("entryentity")) {
            Map<String, Map<String, String>> entryFieldMap = (Map<String, Map<String, String>>) SerializationUtils
                    .deSerializeFromBase64(fieldMap.get("entryentity"));
            LOG.info("ChgDataProviderService###setEntryField###entryFieldMap:{}", entryFieldMap);
            for (Map.Entry<String, Map<String, String>> fieldEntry : entryFieldMap.entrySet()) {
                String entryKey = fieldEntry.getKey();
                Map<String, String> entryFieldMapping = fieldEntry.getValue();
                DynamicObjectCollection entryentity = hcfDyn.getDynamicObjectCollection(entryKey);
                DynamicObjectType entryentityType = entryentity.getDynamicObjectType();
                LOG.info("ChgDataProviderService###hrpiDyn.getDynamicObjectCollection(entryKey).size():{}",
                        hrpiDyn.getDynamicObjectCollection(entryKey).size());
                for (DynamicObject hrpiEntryDy : hrpiDyn.getDynamicObjectCollection(entryKey)) {
                    // Each row is created from the target collection's own type, so its properties
                    // match that collection.
                    DynamicObject row = new DynamicObject(entryentityType);
                    for (Map.Entry<String, String> fieldMapping : entryFieldMapping.entrySet()) {
                        row.set(fieldMapping.getKey(), hrpiEntryDy.get(fieldMapping.getValue()));
                    }
                    entryentity.add(row);
                }
            }
        }
    }

    /**
     * Only source entities listed in attachmentPanelAp produce a link. Key and value each join
     * entity number, panel key and object id with pipes. Example: source row 11 and target object
     * 22 give source entity|source panel|11 -> target entity|target panel|22.
     */
    private void putHrpi2HcfMapping(String hrpiEntity, Map<String, String> hrpi2HcfMap, DynamicObject hrpiDyn,
            DynamicObject hcfDyn) {
        if (attachmentPanelAp.containsKey(hrpiEntity)) {
            AttachementDto attachementDto = attachmentPanelAp.get(hrpiEntity);
            hrpi2HcfMap.put(attachementDto.getHrpiEntityNumber() + "|" + attachementDto.getHrpiAttachmentpanelKey() + "|"
                    + hrpiDyn.getLong("id"), attachementDto.getHcfEntityNumber() + "|"
                    + attachementDto.getHcfAttachmentpanelKey() + "|" + hcfDyn.getLong("id"));
        }
    }

    /**
     * Any exception from the assignment is logged with both entity and field names and then
     * swallowed. One failing field therefore never stops the remaining fields or entities.
     */
    private void setProp(DynamicObject hcfDyn, String hcfField, DynamicObject hrpiDyn, String hrpiField,
            String hcfEntityNumber, String hrpiEntityNumber) {
        try {
            hcfDyn.set(hcfField, hrpiDyn.get(hrpiField));
        } catch (Exception e) {
            LOG.error("hcfEntityNumber：{},hcfField -->：{} hrpiEntityNumber：{}hrpiField  ：{} error:", hcfEntityNumber,
                    hcfField, hrpiEntityNumber, hrpiField);
            LOG.error(e);
        }
    }
}
