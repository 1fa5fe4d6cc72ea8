/*
 * Writes job-record entries into the personnel-change records linked to a batch of
 * change-application bills. handleEmpJobRel checks the params and takes the change records from
 * the caller or loads them from hpfs_chgrecord. It then batch-loads each employee's current job
 * record, the privacy JSON, the file-mapping managers and the field mapping, and calls
 * handleSingleBill once per bill. handleSingleBill closes the old job record and builds a new one
 * through newAfterEmpJobRel. One HandleContext is shared by all bills, and its evaluationJobIsCtr
 * flag is reset per bill. Nothing is saved here; the changed records are returned for the caller
 * to save.
 */
package kd.hr.hpfs.business.domain.perchg.jobpostchg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.application.service.config.impl.DevParamConfigServiceImpl;
import kd.hr.hpfs.business.domain.perchg.executor.enums.ChgRecordStatusEnum;
import kd.hr.hpfs.business.infrastructure.client.hrpi.EmpJobRelRepository;
import kd.sdk.hr.hpfs.utils.ChgUtils;
import kd.sdk.hr.hrpi.common.enums.EmployeeModelConfigTypeEnum;

/**
 * 任职记录处理~【新增员工任职记录】分录生成
 */
public class JobPostChgSupport {

    private static final Log LOG = LogFactory.getLog(JobPostChgSupport.class);

    /**
     * Shared instance with no per-call fields, so concurrent callers share no state through it.
     */
    private static final JobPostChgSupport JOB_POST_CHG_SUPPORT = new JobPostChgSupport();

    public static JobPostChgSupport getInstance(){
        return JOB_POST_CHG_SUPPORT;
    }

    /**
     * 任职记录处理
     * @param params 参数信息，包含：
     * billData 必填，异动申请单DO，Array类型
     * affRecordData 非必填，关联的员工异动单DO，Map类型，key为员工异动的ID，value为员工异动单DO;若不存在，则根据billData中的affRecord属性查询员工异动DO
     * fieldMapping 非必填，字段映射关系，Map类型，key为任职记录字段属性，value为异动申请单的字段属性;若不存在，则使用默认映射关系
     * @return 包含：
     * affRecordData 返回的员工异动单DO，Array类型，内部包含员工异动自身数据，和新增的任职记录数据
     */
    public Map<String, Object> handleEmpJobRel(Map<String, Object> params) {
        LOG.warn("RegEmpJobRelChgSupport handleRegEmpJobRel param: {}", params);
        // 初始化返回的返回值
        Map<String, Object> result = new HashMap<>(2);
        // 1、校验参数，并获取billDys参数
        if (!params.containsKey("billData")) {
            LOG.warn("RegEmpJobRelChgSupport missing param key: {}", "billData");
            return result;
        }
        Object billDataRaw = params.get("billData");
        if (!(billDataRaw instanceof DynamicObject[])) {
            LOG.warn("RegEmpJobRelChgSupport billData type mismatch, actual: {}", billDataRaw == null ? null : billDataRaw.getClass());
            return result;
        }
        DynamicObject[] billDys = (DynamicObject[]) billDataRaw;
        if (billDys.length == 0) {
            LOG.warn("RegEmpJobRelChgSupport billDys is empty");
            return result;
        }
        // 2、获取需要处理的员工异动单Map，修改后将作为新增员工任职的结果返回，key为异动单id，value为异动单DO
        Map<Long, DynamicObject> affRecordMap;
        if (params.containsKey("affRecordData")) {
            Object affRecordRaw = params.get("affRecordData");
            if (!(affRecordRaw instanceof Map)) {
                LOG.warn("RegEmpJobRelChgSupport affRecordData type mismatch, actual: {}", affRecordRaw == null ? null : affRecordRaw.getClass());
                return result;
            }
            // Unchecked cast: the map must be keyed by Long ids, or the lookup by the boxed
            // affrecord id misses and those bills are skipped.
            affRecordMap = (Map<Long, DynamicObject>) affRecordRaw;
        } else {
            LOG.warn("RegEmpJobRelChgSupport missing param key: {}", "affRecordData");
            // The set removes duplicate ids when several bills share one change record. The toMap
            // merge below keeps the first loaded object for a repeated id.
            Set<Long> chgRecordIds = Arrays.stream(billDys).map(it -> it.getLong("affrecord")).collect(Collectors.toSet());
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hpfs_chgrecord");
            affRecordMap = Arrays.stream(serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", chgRecordIds)}))
                    .collect(Collectors.toMap(it -> it.getLong("id"), it -> it, (oldValue, newValue) -> oldValue));
        }

        // For example, when no change record is found for any bill's affrecord, the method returns
        // the empty result.
        if (affRecordMap.isEmpty()) {
            LOG.warn("RegEmpJobRelChgSupport affRecordMap is empty");
            return result;
        }
        // 3、批量查询当前任职记录
        Map<Long, DynamicObject> empJobRelMap = batchQueryEmpJobRel(billDys);
        // 4、获取隐私字段json
        String privacyPropJson = ChgUtils.getPrivacyPropJson();
        // 5、批量获取业务单据到单据生成服务的映射关系
        Map<Long, DynamicObject> billFileMapManagerMap = ChgUtils.batchGetBillFileMapManager(Arrays.asList(billDys));
        // 6、获取复写字段信息，或使用默认复写字段映射
        Map<String, String> fieldMapping;
        if (params.containsKey("fieldMapping")) {
            Object fieldMappingRaw = params.get("fieldMapping");
            if (!(fieldMappingRaw instanceof Map)) {
                LOG.warn("RegEmpJobRelChgSupport fieldMapping type mismatch, use default");
                // Unlike a wrongly typed billData or affRecordData, a wrongly typed fieldMapping
                // does not abort; the defaults are used instead.
                fieldMapping = new HashMap<>(buildDefaultFieldMapping());
            } else {
                // 此处采用new HashMap<>(Map)的写法，不直接赋值，从而保证内部的不为immutableMap
                fieldMapping = new HashMap<>((Map<String, String>)fieldMappingRaw);
            }
        } else {
            fieldMapping = new HashMap<>(buildDefaultFieldMapping());
        }

        // The blank job record is built only to read its property collection for the context.
        DynamicObject tempEmpJobRel = EmpJobRelRepository.getInstance().generateEmptyDynamicObject();
        DataEntityPropertyCollection empJobRelProps = tempEmpJobRel.getDataEntityType().getProperties();

        HandleContext context = new HandleContext(privacyPropJson, fieldMapping, empJobRelProps);
        // 循环处理每张单据
        for (DynamicObject billDy : billDys) {
            if (billDy == null) {
                // 跳过为空的单据
                LOG.warn("RegEmpJobRelChgSupport encountered null billDy in array, skip");
                continue;
            }
            long billId = billDy.getLong("id");
            long employeeId = billDy.getLong("bb_em_tid.id");
            // Null when the employee has no current job record; handleSingleBill then writes only
            // the new-record entry.
            DynamicObject oldEmpJobRel = empJobRelMap.get(employeeId);
            long affRecordId = billDy.getLong("affrecord");
            DynamicObject affRecord = affRecordMap.get(affRecordId);
            // A bill whose change record is not in the map gets no entries; its record is still
            // returned unchanged if it was in the map.
            if (HRObjectUtils.isEmpty(affRecord)) {
                LOG.warn("RegEmpJobRelChgSupport affRecord is empty, billId={}", billId);
                continue;
            }
            // 获取业务单据到单据生成服务的映射关系
            DynamicObject fileMapping = billFileMapManagerMap.get(billDy.getLong("affaction.id"));
            // 按单据组织获取evaluationjobisctr参数
            long orgId = billDy.getLong("org.id");
            // Read per bill from the bill's org and written into the shared context just before
            // handleSingleBill reads it, so the order of these two steps matters.
            boolean evaluationJobIsCtr = getEvaluationJobIsCtr(orgId);
            context.setEvaluationJobIsCtr(evaluationJobIsCtr);
            // 处理单条单据数据
            handleSingleBill(billDy, affRecord, oldEmpJobRel, context, fileMapping);
        }
        // 将修改后的数据返回，供业务层调用save操作保存
        DynamicObject[] affRecordArray = affRecordMap.values().toArray(new DynamicObject[0]);
        result.put("affRecordData", affRecordArray);
        return result;
    }

    /**
     * 处理单条单据数据
     * 如果员工没有对应的任职记录数据，则只生成一行新增数据
     * 一般情况数据，则生成2行新增数据，分别为“1|修改前更改记录” 以及 “0|更改申请”
     * @param billDy 异动申请单
     * @param affRecord 异动申请单所对应的员工异动DO
     * @param oldEmpJobRel 变动前的任职记录DO
     * @param context 处理上下文
     * @param fileMapping 业务单据到单据生成服务的映射关系
     */
    private static void handleSingleBill(DynamicObject billDy, DynamicObject affRecord, DynamicObject oldEmpJobRel,
                                  HandleContext context, DynamicObject fileMapping) {
        String privacyPropJson = context.privacyPropJson;
        // Every entry built in this method uses the same employee-model and timeline-model values.
        String employeeModel = EmployeeModelConfigTypeEnum.ASSIGNMENT_ATTACH_MODEL.getCode();
        String timelineModelType = TimelineModelTypeEnum.INTERRUPTION_OVERLAP.getType();
        // 获取分录
        DynamicObjectCollection entry = affRecord.getDynamicObjectCollection("paramentry");
        DynamicObjectCollection attParamEntry = affRecord.getDynamicObjectCollection("attparamentry");
        // 1、异动单已生成任职记录分录，存在则删除
        entry.removeIf(dy -> HRStringUtils.equals(dy.getString("paramchgentity.number"), "hrpi_empjobrel"));
        // 2、如果当前任职数据不为空，则处理oldEmpJobRel对应的分录信息，获取异动申请的生效日期
        Date effectDate = billDy.getDate("b_effectivedate");
        // The removal above has already run, so a bill without an effective date ends with no
        // job-record entries at all.
        if (effectDate == null) {
            LOG.warn("RegEmpJobRelChgSupport effectDate is null, skip billId={}", billDy.getLong("id"));
            return;
        }

        if (!HRObjectUtils.isEmpty(oldEmpJobRel)) {
            // 2.1、记录oldEmpJobRel变更前的数据
            DynamicObject newEntryItem = entry.addNew();
            // The snapshot is taken before enddate is changed below, so it holds the record's
            // state before the change.
            String dataBefore = ChgUtils.setDataBefore(newEntryItem, oldEmpJobRel, privacyPropJson);
            // 2.2、设置oldEmpJobRel的enddate，等于生效日期的前一天
            oldEmpJobRel.set("enddate", HRDateTimeUtils.addDay(effectDate, -1L));
            // 2.3、根据单据生成规则，设置oldEmpJobRel的扩展字段的值
            ChgUtils.processTargetEntityMapping(billDy, oldEmpJobRel, fileMapping, attParamEntry, true);
            // 2.4、构建【1|修改前】的派生分录数据
            ChgUtils.buildChgRecordEntry(newEntryItem, ChgRecordStatusEnum.CHANGED.getCode(),
                    "hrpi_empjobrel", oldEmpJobRel, oldEmpJobRel, dataBefore, employeeModel, timelineModelType, privacyPropJson);
        }

        // 3、新生成一笔新的任职记录数据
        DynamicObject newEmpJobRel = newAfterEmpJobRel(billDy, context);
        // 4、根据单据生成规则，设置newEmpJobRel的扩展字段的值
        ChgUtils.processTargetEntityMapping(billDy, newEmpJobRel, fileMapping, attParamEntry, false);
        // 5、构建【0|新生成】的派生分录数据
        DynamicObject newEntryItem = entry.addNew();
        // The before object is oldEmpJobRel, which may be null for an employee with no current job
        // record, and no snapshot is passed.
        ChgUtils.buildChgRecordEntry(newEntryItem, ChgRecordStatusEnum.SUBMITTED.getCode(),
                "hrpi_empjobrel", oldEmpJobRel, newEmpJobRel, null, employeeModel, timelineModelType, privacyPropJson);
    }

    /**
     * 注册生成一笔新的业务数据
     * @param billDy 异动申请单
     * @param context 处理上下文
     * @return 新的业务数据
     */
    private static DynamicObject newAfterEmpJobRel(DynamicObject billDy, HandleContext context) {
        Map<String, String> fieldMapping = context.fieldMapping;
        // 3.1、初始化一笔空白的任职记录DO数据
        DynamicObject newEmpJobRel = EmpJobRelRepository.getInstance().generateEmptyDynamicObject();
        // 3.2、初始化任职记录的ID
        long newEmpJobRelId = ORM.create().genLongId("hrpi_empjobrel");
        newEmpJobRel.set("id", newEmpJobRelId);
        // 3.3、设置任职记录的iscurrentdata字段为当前记录，即1 = true
        newEmpJobRel.set("iscurrentdata", "1");
        // 3.4、设置任职记录的employee字段，取异动单的bb_em_tid
        DynamicObject employee = billDy.getDynamicObject("bb_em_tid");
        // bb_em_tid为空时，取ba_em_tid
        if (employee != null) {
            // The old-record lookup in handleEmpJobRel always uses bb_em_tid, even when the
            // employee here falls back to ba_em_tid.
            newEmpJobRel.set("employee", employee);
        } else {
            newEmpJobRel.set("employee", billDy.get("ba_em_tid"));
        }

        // 3.5、设置任职记录的assignment字段
        DynamicObject beforeAssignment = billDy.getDynamicObject("bb_a_tid");
        // A zero id counts as no after-change assignment, so the before-change assignment is kept.
        long afterAssignmentId =  billDy.getLong("ba_a_tid");
        // 如果异动后任职为空，取异动前任职
        if (afterAssignmentId == 0L) {
            newEmpJobRel.set("assignment", beforeAssignment);
        } else {
            // 否则，取异动后任职
            DynamicObject afterAssignment = new HRBaseServiceHelper("hrpi_assignment").generateEmptyDynamicObject();
            afterAssignment.set("id", afterAssignmentId);
            newEmpJobRel.set("assignment", afterAssignment);
        }
        // 3.6、设置任职记录的到期日字段为无限日期
        newEmpJobRel.set("enddate", HRDateTimeUtils.getSysMaxDate());

        // 3.7、将异动申请单依据fieldMapping，复写任职记录字段信息
        for (Map.Entry<String, String> entry : fieldMapping.entrySet()) {
            String targetField = entry.getKey();
            String billField = entry.getValue();
            // evaluationjobisctr参数开启时，不保存组织关系、岗位两个属性
            if (context.evaluationJobIsCtr && ("orgrelseq".equals(targetField)
                    || "position".equals(targetField))) {
                newEmpJobRel.set(targetField, null);
                continue;
            }
            // 需要保证目标字段和源字段都存在
            if (newEmpJobRel.containsProperty(targetField) && billDy.containsProperty(billField)) {
                newEmpJobRel.set(targetField, billDy.get(billField));
            }
        }
        return newEmpJobRel;
    }

    private boolean getEvaluationJobIsCtr(long orgId) {
        // Read per org for each bill, with no caching in this class.
        Object evaluationJobIsCtr = new DevParamConfigServiceImpl().getAppParam("1XL6VIDTDRXN", orgId,
                "evaluationjobisctr");
        // 参数为空时，默认为否
        if (evaluationJobIsCtr == null) {
            // A missing parameter means false; any other value is cast straight to Boolean.
            return false;
        }
        return (Boolean) evaluationJobIsCtr;
    }

    public Map<String, String> buildDefaultFieldMapping() {
        // A new map is built on each call, so callers may change it without affecting later calls.
        // Most target fields are taken from the bill's after-change fields.
        Map<String, String> mapping = new HashMap<>(16);
        mapping.put("startdate", "b_effectivedate");
        mapping.put("adminorg", "ba_po_adminorgbo");
        mapping.put("position", "ba_po_positionbo");
        mapping.put("orgrelseq", "ba_po_orgrelseq");
        mapping.put("job", "ba_po_job");
        mapping.put("jobclass", "ajobclass");
        mapping.put("jobscm", "ajobscm");
        mapping.put("hrbu", "ajoborg");
        mapping.put("jobfamily", "ajobfamily");
        mapping.put("jobseq", "ajobseq");
        mapping.put("joblevel", "ajoblevel");
        mapping.put("jobgrade", "ajobgrade");
        mapping.put("joblevelscm", "ajoblevelscm");
        mapping.put("jobgradescm", "ajobgradescm");
        mapping.put("company", "acompanybo");
        mapping.put("chgaction", "affaction");
        return mapping;
    }

    /**
     * 批量查询当前任职记录数据，key为员工ID，value为任职记录DO
     * 若同一员工存在多笔任职记录，则取Map的putIfAbsent的第一笔
     */
    private static Map<Long, DynamicObject> batchQueryEmpJobRel(DynamicObject[] billDys) {
        List<Long> employeeIds = new ArrayList<>(billDys.length);
        for (DynamicObject billDy : billDys) {
            // One id per bill; repeated employees stay in the list.
            employeeIds.add(billDy.getLong("bb_em_tid.id"));
        }
        DynamicObject[] empJobRelDys = EmpJobRelRepository.getInstance().getEmpJobRelByEmpIds(employeeIds, null, null);
        if (empJobRelDys == null || empJobRelDys.length == 0) {
            // With no records, handleEmpJobRel treats every employee as having none and writes a
            // single new-record entry per bill.
            return Collections.emptyMap();
        }
        Map<Long, DynamicObject> result = new HashMap<>(empJobRelDys.length);
        for (DynamicObject dy : empJobRelDys) {
            // Keyed by employee.id, the same id handleEmpJobRel looks up through bb_em_tid.id.
            result.putIfAbsent(dy.getLong("employee.id"), dy);
        }
        return result;
    }

    /**
     * 用于传递公共参数
     */
    private static class HandleContext {
        final String privacyPropJson;
        /**
         * The only mutable field; it is overwritten for each bill because the context is reused
         * across the loop.
         */
        boolean evaluationJobIsCtr;
        /**
         * Shared by all bills in a call and only read.
         */
        final Map<String, String> fieldMapping;
        final DataEntityPropertyCollection empJobRelProps;

        HandleContext(String privacyPropJson,
                      Map<String, String> fieldMapping,
                      DataEntityPropertyCollection empJobRelProps) {
            this.privacyPropJson = privacyPropJson;
            this.fieldMapping = fieldMapping;
            this.empJobRelProps = empJobRelProps;
        }

        public void setEvaluationJobIsCtr(boolean evaluationJobIsCtr) {
            this.evaluationJobIsCtr = evaluationJobIsCtr;
        }
    }
}
