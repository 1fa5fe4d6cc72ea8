/*
 * Checks an employee's pending change request against that employee's change records that are
 * already submitted or waiting to take effect, and reports which records conflict. The single,
 * batch and bill-listing entry points each turn raw parameter maps into CrossValidateParamDTO,
 * reject rows without an employee, and return results through ChgApiDataReturnUtils. getChgRecords
 * loads the records in the two statuses and groups them by employee. getCrossValidations loads the
 * enabled rules, indexed by employee, then requested action, then committed action.
 * crossValidateExecuteSingle then filters each record by effect-time condition, record status and
 * an optional assignment match, and turns each surviving record into a result map.
 */
package kd.hr.hpfs.business.domain.perchg.crossvalidate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.domain.perchg.ChgCrossValidRepository;
import kd.hr.hpfs.business.domain.perchg.ChgRecordRepository;
import kd.hr.hpfs.business.domain.perchg.crossvalidate.enums.ValidateOrgEnum;
import kd.hr.hpfs.business.domain.perchg.crossvalidate.model.CrossBillResDto;
import kd.hr.hpfs.business.domain.perchg.crossvalidate.model.CrossValidateParamDTO;
import kd.hr.hpfs.business.domain.perchg.crossvalidate.model.CrossValidateResDTO;
import kd.hr.hpfs.business.domain.perchg.executor.enums.ChgRecordStatusEnum;
import kd.hr.hpfs.business.domain.utils.ChgApiDataReturnUtils;
import kd.hr.hpfs.common.constants.PerModelConstants;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 事务变动 已提交变动记录与待提交事务的交叉校验
 */
public class ChgCrossValidateService implements PerModelConstants {
    /**
     * One shared instance that holds no state between calls: every map and list lives in method
     * locals, so concurrent callers do not see each other's data.
     */
    public static final ChgCrossValidateService CHG_CROSS_VALIDATE_SERVICE = new ChgCrossValidateService();
    private static final Log LOG = LogFactory.getLog(ChgCrossValidateService.class);

    public static ChgCrossValidateService getInstance() {
        return CHG_CROSS_VALIDATE_SERVICE;
    }

    /**
     * 待提交事务与该人员已提交、待生效变动记录的交叉校验
     *
     * @param params 入参
     * @return map<string,object>，data 为有冲突的变动记录列表
     */
    public Map<String, Object> crossValidate(Map<String, Object> params) {
        LOG.info("CHG_HPFS_INFO.ChgCrossValidateService.crossValidate params:{}", params);
        List<Map<String, String>> data = new ArrayList<>();
        try {
            // Format and validate run first; a rejected request returns the failure flag with the
            // message and the still-empty data list, and no query runs.
            CrossValidateParamDTO crossValidateParam = CrossValidateParamDTO.format(params);
            String errorMsg = validate(crossValidateParam);
            if (!StringUtils.isEmpty(errorMsg)) {
                return ChgApiDataReturnUtils.formatDataReturned(false, errorMsg, data);
            }
            data = crossValidateExecute(crossValidateParam);
            LOG.info("CHG_HPFS_INFO.ChgCrossValidateService.crossValidate res:{}", data);
            return ChgApiDataReturnUtils.formatDataReturned(true, null, data);
        } catch (Exception e) {
            // Any exception, including a NumberFormatException from a non-numeric id, ends here;
            // the caller gets the failure flag and a localized message formatted with the stack
            // trace.
            String errorInfo = String.format(Locale.ROOT, "CHG_HPFS_ERROR crossValidate params :%s", SerializationUtils.toJsonString(params));
            LOG.error(errorInfo, e);
            String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("\u4e8b\u52a1\u53d8\u52a8\u9519\u8bef\uff0c\u8bf7\u68c0\u67e5\u8f93\u5165\u5185\u5bb9\u3002", "ChgCrossValidateService_3", "hr-hpfs-business", new Object[0]),
                    ExceptionUtils.getStackTrace(e));
            return ChgApiDataReturnUtils.formatDataReturned(false, errorMsg, data);
        }
    }

    /**
     * 交叉校验 批量
     *
     * @param paramList 入参列表
     * @return map<string,object>
     * <pre>
     *     data 的 key 为人员id，value 为有冲突的变动记录，key 不存在表示无冲突；
     *     校验不通过的入参以人员id为 key 放入 errorMap
     * </pre>
     */
    public Map<String, Object> crossValidateBatch(List<Map<String, Object>> paramList) {
        LOG.info("CHG_HPFS_INFO.ChgCrossValidateService.crossValidateBatch params:{}", paramList);
        try {
            Map<String, String> errorMap = new HashMap<>(16);
            // The filter has a side effect: each rejected row is recorded in errorMap under its
            // employee id string, so a later rejected row with the same id overwrites the earlier
            // message.
            List<CrossValidateParamDTO> crossValidateParamList = paramList.stream()
                    .map(CrossValidateParamDTO::format)
                    .filter(row -> {
                        String rowErrorMsg = validate(row);
                        if (HRStringUtils.isEmpty(rowErrorMsg)) {
                            return true;
                        }
                        errorMap.put(row.getEmployeeId(), rowErrorMsg);
                        return false;
                    })
                    .collect(Collectors.toList());
            // When every row was rejected, the reply still carries the success flag, with errorMap
            // and empty data, because the batch call itself ran.
            if (CollectionUtils.isEmpty(crossValidateParamList)) {
                return ChgApiDataReturnUtils.formatDataReturned(true, errorMap, Collections.emptyMap());
            }
            Map<Long, List<Map<String, String>>> data = crossValidateBatchExecute(crossValidateParamList);
            LOG.info("CHG_HPFS_INFO.ChgCrossValidateService.crossValidateBatch res:{}", data);
            return ChgApiDataReturnUtils.formatDataReturned(true, errorMap, data);
        } catch (Exception e) {
            String errorInfo = "CHG_HPFS_ERROR crossValidateBatch paramList:" + SerializationUtils.toJsonString(paramList);
            LOG.error(errorInfo, e);
            String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("\u4e8b\u52a1\u53d8\u52a8\u9519\u8bef\uff0c\u8bf7\u68c0\u67e5\u8f93\u5165\u5185\u5bb9\u3002", "ChgCrossValidateService_3", "hr-hpfs-business", new Object[0]),
                    ExceptionUtils.getStackTrace(e));
            // Unlike the single call, a batch failure returns null as data.
            return ChgApiDataReturnUtils.formatDataReturned(false, errorMsg, null);
        }
    }

    /**
     * 获取该人员已提交、待生效的变动单据
     *
     * @param params 入参
     * @return map<string,object>，data 为变动单据列表
     */
    public Map<String, Object> getCrossValidateBills(Map<String, Object> params) {
        List<Map<String, String>> data = new ArrayList<>();
        try {
            CrossValidateParamDTO crossValidateParam = CrossValidateParamDTO.format(params);
            String errorMsg = validate(crossValidateParam);
            if (!StringUtils.isEmpty(errorMsg)) {
                return ChgApiDataReturnUtils.formatDataReturned(false, errorMsg, data);
            }
            data = getCrossBills(crossValidateParam);
            return ChgApiDataReturnUtils.formatDataReturned(true, null, data);
        } catch (Exception e) {
            // Only the billId and billSource entries of params are logged, not the whole map.
            LOG.error("CHG_HPFS_ERROR getCrossValidateBills billId :{} billSource :{}", params.get("billId"), params.get("billSource"), e);
            String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("\u4e8b\u52a1\u53d8\u52a8\u9519\u8bef\uff0c\u8bf7\u68c0\u67e5\u8f93\u5165\u5185\u5bb9\u3002", "ChgCrossValidateService_3", "hr-hpfs-business", new Object[0]),
                    e.getMessage());
            return ChgApiDataReturnUtils.formatDataReturned(false, errorMsg, data);
        }
    }

    private List<Map<String, String>> getCrossBills(CrossValidateParamDTO crossValidateParam) {
        // validate has already ensured the id is present and nonzero; a non-numeric id throws here
        // and is caught by the caller's catch block.
        Long employeeId = Long.parseLong(crossValidateParam.getEmployeeId());
        List<Map<String, String>> res = new ArrayList<>();
        // The grouped map has no key for an employee without records, so get returns null, which
        // the isEmpty check treats like an empty list.
        List<DynamicObject> records = getChgRecords(Collections.singletonList(employeeId)).get(employeeId);
        if (CollectionUtils.isEmpty(records)) {
            return res;
        }
        // The JSON round trip turns each CrossBillResDto into a plain Map for the API reply.
        records.forEach(record -> res.add(SerializationUtils.fromJsonString(
                SerializationUtils.toJsonString(CrossBillResDto.format(record)), Map.class)));
        return res;
    }

    private Map<Long, List<Map<String, String>>> crossValidateBatchExecute(List<CrossValidateParamDTO> crossValidateParamList) {
        // Only employees with at least one conflict get a key; a missing key means no conflict.
        Map<Long, List<Map<String, String>>> res = new HashMap<>(crossValidateParamList.size());
        // Distinct ids let one query load the records of every employee in the batch.
        List<Long> employeeIds = crossValidateParamList.stream().map(row -> Long.parseLong(row.getEmployeeId()))
                .distinct()
                .collect(Collectors.toList());
        Map<Long, List<DynamicObject>> recordsMap = getChgRecords(employeeIds);
        Map<Long, List<Long>> employeeActionMap = formatEmployeeActionMap(crossValidateParamList);
        // Rules are loaded once for the whole batch and then shared by every row.
        Map<Long, Map<Long, Map<Long, List<DynamicObject>>>> validationsMap = getCrossValidations(employeeActionMap);
        // Rows are handled independently, so the same employee with two different actions is
        // checked twice against the same records.
        crossValidateParamList.forEach(crossValidateParam -> crossValidateBatchExecuteSingle(crossValidateParam, recordsMap, validationsMap, res));
        return res;
    }

    private void crossValidateBatchExecuteSingle(CrossValidateParamDTO crossValidateParam,
                                                 Map<Long, List<DynamicObject>> recordsMap,
                                                 Map<Long, Map<Long, Map<Long, List<DynamicObject>>>> validationsMap,
                                                 Map<Long, List<Map<String, String>>> res) {
        Long employeeId = Long.parseLong(crossValidateParam.getEmployeeId());
        Long chgActionId = Long.parseLong(crossValidateParam.getActionId());
        List<DynamicObject> records = recordsMap.get(employeeId);
        // getCrossValidations gives every requested employee and action pair an entry, so this
        // lookup returns an empty map, not null, when no rule targets the action.
        Map<Long, List<DynamicObject>> validations = validationsMap.get(employeeId).get(chgActionId);
        if (CollectionUtils.isEmpty(records) || CollectionUtils.isEmpty(validations)) {
            return;
        }
        List<Map<String, String>> crossRes = new ArrayList<>(records.size());
        records.forEach(record -> {
            Map<String, String> result = crossValidateExecuteSingle(record, validations, crossValidateParam);
            if (result != null && result.size() > 0) {
                crossRes.add(result);
            }
        });
        if (!CollectionUtils.isEmpty(crossRes)) {
            // computeIfAbsent appends rather than replaces: for employee 5 with actions A and B
            // both conflicting with record R, the list holds two results.
            res.computeIfAbsent(employeeId, k -> new ArrayList<>()).addAll(crossRes);
        }
    }

    private Map<Long, List<Long>> formatEmployeeActionMap(List<CrossValidateParamDTO> crossValidateParamList) {
        // Parameters are grouped by the employee id string, then the key is parsed and each
        // group's action ids are de-duplicated, e.g. (5,A),(5,A),(5,B) becomes {5:[A,B]}.
        return crossValidateParamList.stream()
                .collect(Collectors.groupingBy(CrossValidateParamDTO::getEmployeeId))
                .entrySet().stream()
                .collect(Collectors.toMap(row -> Long.parseLong(row.getKey()),
                        row -> row.getValue().stream().map(param -> Long.parseLong(param.getActionId())).distinct().collect(Collectors.toList())));
    }

    private List<Map<String, String>> crossValidateExecute(CrossValidateParamDTO crossValidateParam) {
        Long employeeId = Long.parseLong(crossValidateParam.getEmployeeId());
        Long chgActionId = Long.parseLong(crossValidateParam.getActionId());
        List<Map<String, String>> result = new ArrayList<>();
        // The single path loads only this employee's records and stops before querying rules when
        // there are none.
        List<DynamicObject> chgRecords = getChgRecords(Collections.singletonList(employeeId)).get(employeeId);
        if (CollectionUtils.isEmpty(chgRecords)) {
            return result;
        }
        // A one-entry employee-to-action map lets the single path reuse the batch rule loader.
        Map<Long, List<Long>> employeeActionMap = new HashMap<>(2);
        employeeActionMap.put(employeeId, Collections.singletonList(Long.parseLong(crossValidateParam.getActionId())));
        Map<Long, List<DynamicObject>> validRuleMap = getCrossValidations(employeeActionMap).get(employeeId).get(chgActionId);
        for (DynamicObject chgRecord : chgRecords) {
            Map<String, String> crossValidateResult = crossValidateExecuteSingle(chgRecord, validRuleMap, crossValidateParam);
            if (crossValidateResult != null && crossValidateResult.size() > 0) {
                result.add(crossValidateResult);
            }
        }
        return result;
    }

    private Map<String, String> crossValidateExecuteSingle(DynamicObject chgRecord,
                                                           Map<Long, List<DynamicObject>> validRuleMap,
                                                           CrossValidateParamDTO crossValidateParam) {
        // The record's own action id selects the rules keyed by committedtrans.id under the
        // pending action.
        Long committedActionId = chgRecord.getLong("chgaction.id");
        List<DynamicObject> validRules = validRuleMap.get(committedActionId);
        if (HRCollUtil.isEmpty(validRules)) {
            LOG.warn("CHG_WARN crossValidateExecuteSingle valid_without_rules crossValidateParam :{}", crossValidateParam);
            return Collections.emptyMap();
        }
        // The condition code compares the pending effect time with this record's effect time.
        String condition = getTimeCompareRes(chgRecord, crossValidateParam.getEffectTime());
        // 规则条件：1 晚于、2 早于、0 不晚于、3 不早于已提交记录的生效时间
        DynamicObject validRule = validRules.stream().filter(row -> {
            String conditionRule = row.getString("condition");
            if ("1".equals(conditionRule)) {
                return "1".equals(condition);
            } else if ("2".equals(conditionRule)) {
                return "2".equals(condition);
            } else if ("0".equals(conditionRule)) {
                return condition.equals("0") || condition.equals("2");
            } else if ("3".equals(conditionRule)) {
                return condition.equals("0") || condition.equals("1");
            }
            return false;
        }).findAny().orElse(null);
        if (validRule == null) {
            LOG.warn("CHG_WARN crossValidateExecuteSingle valid_without_condition_rule crossValidateParam :{}", crossValidateParam);
            return Collections.emptyMap();
        }
        // crossstatus is a comma-separated list, and the record's datastatus must equal one entry
        // exactly as a string, or the record is not a conflict.
        List<String> statusList = Arrays.asList(validRule.getString("crossstatus").split(","));
        String dataStatus = chgRecord.getString("datastatus");
        if (!statusList.contains(dataStatus)) {
            LOG.warn("CHG_WARN crossValidateExecuteSingle record_status :{} not_existed_rule crossValidateParam :{}", dataStatus, crossValidateParam);
            return Collections.emptyMap();
        }
        String orgValidType = validRule.getString("orgrelvalidtype");
        // For the appointed-org check, the record counts only if one of its paramentry rows has a
        // nonzero paramassignment whose string form equals the request's assignment id.
        if (HRStringUtils.equals(orgValidType, ValidateOrgEnum.VALIDATE_APPOINTED_ORG.getCode())) {
            DynamicObject assignmentIdEntry = chgRecord.getDynamicObjectCollection("paramentry").stream()
                    .filter(row -> row.getLong("paramassignment") != 0L
                            && HRStringUtils.equals(String.valueOf(row.getLong("paramassignment")), crossValidateParam.getAssignmentId()))
                    .findAny().orElse(null);
            if (assignmentIdEntry == null) {
                LOG.warn("CHG_WARN crossValidateExecuteSingle valid_on_org_without_equaled_depEmpId crossValidateParam :{}", crossValidateParam);
                return Collections.emptyMap();
            }
        }
        // The conflict result combines record, matched rule and request, then goes through JSON to
        // become a plain Map.
        CrossValidateResDTO crossValidateRes = CrossValidateResDTO.format(chgRecord, validRule, crossValidateParam);
        return SerializationUtils.fromJsonString(
                SerializationUtils.toJsonString(crossValidateRes), Map.class);
    }

    /**
     * Both sides are compared as epoch milliseconds: a pending 2000 against a record's 1000 gives
     * "1" (later), 500 gives "2" (earlier), and 1000 gives "0".
     */
    private String getTimeCompareRes(DynamicObject record, Long uncommittedTime) {
        Date committedTime = record.getDate("effecttime");
        Long committedStamp = committedTime.getTime();
        if (uncommittedTime > committedStamp) {
            return "1";
        } else if (uncommittedTime < committedStamp) {
            return "2";
        } else {
            return "0";
        }
    }

    /**
     * An empty string means the request passed; callers treat any non-empty result as a rejection.
     */
    private String validate(CrossValidateParamDTO crossValidateParam) {
        String errorMsg = "";
        // An id that is null, empty or parses to 0 is rejected, while text that is not a number
        // throws from parseLong rather than returning a message.
        if (StringUtils.isEmpty(crossValidateParam.getEmployeeId())
                || Long.parseLong(crossValidateParam.getEmployeeId()) == 0) {
            errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("%s\u5458\u5de5\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ChgCrossValidateService_1", "hr-hpfs-business", new Object[0]),
                    errorMsg);
        }
        return errorMsg;
    }

    private Map<Long, Map<Long, Map<Long, List<DynamicObject>>>> getCrossValidations(Map<Long, List<Long>> employeeActionMap) {
        // The action ids of all employees are merged and de-duplicated so that a single repository
        // query covers the whole batch.
        List<Long> actionIdsAll = employeeActionMap.values().stream()
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toList());
        // Only enabled rules whose uncommitted transaction is one of the requested actions are
        // loaded.
        QFilter uncommitted = new QFilter("uncommittedtrans", "in", actionIdsAll)
                .and(new QFilter("enable", "=", "1"));
        DynamicObject[] validations = ChgCrossValidRepository.query(new QFilter[]{uncommitted});
        // Two-level grouping: pending action id, then committed action id, then the list of rules
        // for that pair.
        Map<Long, Map<Long, List<DynamicObject>>> actionValidationMap = Arrays.stream(validations)
                .collect(Collectors.groupingBy(row -> row.getLong("uncommittedtrans.id")))
                .entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        row -> row.getValue().stream()
                                .collect(Collectors.groupingBy(record -> record.getLong("committedtrans.id")))));
        List<Long> employees = new ArrayList<>(employeeActionMap.keySet());
        // Every requested employee and action pair maps to its rule map or to an empty map, so the
        // two lookups made by the callers find an entry rather than null.
        return employees.stream().collect(Collectors.toMap(row -> row, row -> {
            List<Long> actionIds = employeeActionMap.get(row);
            if (CollectionUtils.isEmpty(actionIds)) {
                return Collections.emptyMap();
            }
            return actionIds.stream()
                    .collect(Collectors.toMap(action -> action, action ->
                            actionValidationMap.get(action) == null ? Collections.emptyMap()
                                    : actionValidationMap.get(action)));
        }));
    }

    private Map<Long, List<DynamicObject>> getChgRecords(List<Long> employeeIds) {
        // Only records in the submitted or to-take-effect status take part in the cross check.
        QFilter filter = new QFilter("employee", "in", employeeIds)
                .and("datastatus", "in", Arrays.asList(
                        ChgRecordStatusEnum.SUBMITTED.getCode(),
                        ChgRecordStatusEnum.TO_EFFECT.getCode()
                ));
        DynamicObject[] records = ChgRecordRepository.load(new QFilter[]{filter});
        // With no records at all the result is empty, and callers then see null per employee,
        // which they treat as no conflicts.
        if (HRArrayUtils.isEmpty(records)) {
            return Collections.emptyMap();
        }
        // Records are grouped by employee.id, and an employee without records gets no key.
        return Arrays.stream(records).collect(Collectors.groupingBy(record -> record.getLong("employee.id")));
    }
}
