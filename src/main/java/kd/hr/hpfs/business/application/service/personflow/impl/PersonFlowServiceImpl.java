/*
 * Builds person-flow subject rows from a change record and fills them in later. generatePersonFlow
 * checks the input map and loads the change record. It saves one row per qualifying employment
 * entry, then passes the saved rows to a background thread that runs the private
 * completePersonFlow with isInit true. That step gets employee, enterprise and admin-org data from
 * remote HR services, derives the year, quarter, month and week, flags outflows that inflows do
 * not cover, and writes completionresult. The public completePersonFlow reloads rows whose
 * completionresult is not "0" and runs the same step with isInit false.
 */
package kd.hr.hpfs.business.application.service.personflow.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hpfs.business.application.service.personflow.IPersonFlowService;
import kd.hr.hpfs.business.domain.perchg.ChgRecordRepository;
import kd.hr.hpfs.business.domain.personflow.PersonFlowRepository;
import kd.hr.hpfs.common.enums.FlowTypeEnum;
import kd.hr.hpfs.common.utils.ObjectUtils;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;

public class PersonFlowServiceImpl implements IPersonFlowService {

    private final static Log LOG = LogFactory.getLog(PersonFlowServiceImpl.class);

    /**
     * Shared by every instance; generatePersonFlow submits completion jobs here along with the
     * caller's RequestContext, so the background run keeps the caller's request context.
     */
    private final static ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("PersonFlowServiceImpl", 5, 1000);

    /**
     * Keys that must have a non-empty value in the generatePersonFlow map. They are iterated in
     * HashSet order, so when several are missing, which one the error message names is not fixed.
     */
    private final static Set<String> MUST_INPUT_SET;

    static {
        Set<String> set = Sets.newHashSet();
        set.add("flowTime");
        set.add("chgAction");
        set.add("chgCategory");
        set.add("chgRecord");
        MUST_INPUT_SET = Collections.unmodifiableSet(set);

    }

    /**
     * 生成人员流动科目服务接口
     *
     * @param params
     * @return
     */
    @Override
    public Tuple<Boolean, String> generatePersonFlow(Map<String, Object> params) {
        LOG.info(MessageFormat.format("PersonFlowServiceImpl.generatePersonFlow param:{0}", params));
        // 校验参数
        Tuple<Boolean, String> checkResult = checkParams(params);
        // A failed check is returned unchanged, e.g. (false, "Already exists the chgRecord:42")
        // when record 42 was already processed.
        if(!checkResult.item1) {
            LOG.warn("PersonFlowServiceImpl.generatePersonFlow param check fail,error:{}", checkResult.item2);
            return checkResult;
        }

        // 查询变动记录
        DynamicObject recordDy = ChgRecordRepository.queryOneById("id,billsource,bill,entryentity.chgentity,entryentity.idbefore,entryentity.idafter,entryentity.chgmode,,entryentity.flowtype",
                HRJSONUtils.getLongValOfCustomParam(params.get("chgRecord")));
        // The id passed all checks but no change record exists for it, so nothing is created and
        // the caller gets false.
        if (recordDy == null) {
            String errorMsg = "Can not found the chg record";
            LOG.warn("PersonFlowServiceImpl.generatePersonFlow param check fail,error:{}", errorMsg);
            return Tuple.create(Boolean.FALSE, errorMsg);
        }
        // 生成记录
        DynamicObjectCollection dyCols = createPersonFlow(params, recordDy);

        // Zero rows is not a failure and the method still returns true; this happens when no entry
        // is for hrpi_depemp with a non-empty, non-"0" flow type. Otherwise completion runs
        // asynchronously, so the caller gets true before the rows are filled in, and any failure
        // there surfaces only in the stored completionresult.
        if (dyCols.size() == 0) {
            LOG.warn("PersonFlowServiceImpl.generatePersonFlow dyCols size is zero, please check the flowtype, recordId is {}", recordDy.getString("id"));
        } else {
            // 转换为数组，执行补全动作
            THREAD_POOL.execute(() -> completePersonFlow(dyCols.toArray(new DynamicObject[dyCols.size()]), true), RequestContext.get());
        }

        return Tuple.create(Boolean.TRUE, null);
    }

    /**
     * 满足条件但是未完成人员信息补全的人员流动科目，进行重新补全
     */
    @Override
    public void completePersonFlow() {
        // Retries every row whose completionresult is anything but "0", including rows marked "1"
        // after an exception. These rows come from the database, so isInit false makes the
        // employment id be read through depemp.id.
        DynamicObject[] dys = PersonFlowRepository.query("id,flowtype,flowtime,flowyear,flowmonth,flowquarter,flowweek,depemp,person,employee,cmpemp,managescope,adminorg,orglonghisid,adminorghis,orglongnumber,completionresult,enterprise,laborreltype,exceptionstatus,personname,personnumber",
                new QFilter[]{new QFilter("completionresult", "!=", "0")});
        if (dys.length < 1) {
            return;
        }
        completePersonFlow(dys, false);
    }

    /**
     * Returns (true, null) only when the map is non-empty, every MUST_INPUT_SET key has a value,
     * and no person-flow row already refers to the chgRecord id. That last query is what stops one
     * change record from producing rows twice.
     */
    private Tuple<Boolean, String> checkParams(Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return Tuple.create(Boolean.FALSE, "The parameter is empty");
        }
        // 校验必填项
        for (String str : MUST_INPUT_SET) {
            if (ObjectUtils.isEmpty(params.get(str))) {
                return Tuple.create(Boolean.FALSE, MessageFormat.format("Can not found the parameter {0}", str));
            }
        }

        // 事件记录只能执行一次
        Long recordId = HRJSONUtils.getLongValOfCustomParam(params.get("chgRecord"));
        DynamicObject[] dys = PersonFlowRepository.query("id", new QFilter[]{new QFilter("chgRecord", "=", recordId)});
        if (dys != null && dys.length > 0) {
            return Tuple.create(Boolean.FALSE, MessageFormat.format("Already exists the chgRecord:{0}", recordId));
        }
        return Tuple.create(Boolean.TRUE, null);
    }
    
    /**
     * Builds one row per qualifying entry and copies the four request values and the record's bill
     * data onto each, so only depemp and flowtype differ between rows. All rows are saved in one
     * call. The returned collection may be empty, and it is what the caller completes. Person,
     * org, period and status fields stay empty until completion.
     */
    private DynamicObjectCollection createPersonFlow(Map<String, Object> params, DynamicObject recordDy) {
        DynamicObjectCollection entry = recordDy.getDynamicObjectCollection("entryentity");

        Object flowTime = params.get("flowTime");
        Object chgAction = params.get("chgAction");
        Object chgCategory = params.get("chgCategory");
        Object chgRecord = params.get("chgRecord");

        DynamicObjectCollection personFlowCols = new DynamicObjectCollection();
        // 仅处理任职信息实体且流动类型非空、非0的分录
        entry.stream()
                .filter(item -> "hrpi_depemp".equals(item.getString("chgentity.number"))
                        && !StringUtils.isEmpty(item.getString("flowtype"))
                        && !"0".equals(item.getString("flowtype")))
                .forEach(item -> {
                    DynamicObject dy = PersonFlowRepository.generate();
                    // Creator is the user of the current request; in generatePersonFlow this runs
                    // on the caller's thread, before any asynchronous work.
                    dy.set("creator", RequestContext.get().getCurrUserId());
                    // 人员流动科目的时间数据
                    dy.set("flowtime", flowTime);
                    dy.set("chgaction", chgAction);
                    dy.set("chgcategory", chgCategory);
                    dy.set("chgrecord", chgRecord);

                    // 根据流入还是流出数据，组装信息人职信息
                    dy.set("depemp", getDepEmp(item));

                    dy.set("billsource", recordDy.get("billsource"));
                    dy.set("bill", recordDy.get("bill"));
                    dy.set("flowtype", item.get("flowtype"));

                    // 由于部分不好获取的数据异步处理，此时不处理
                    personFlowCols.add(dy);
                });

        if (personFlowCols.size() > 0) {
            // 生成人员流动科目
            PersonFlowRepository.save(personFlowCols);
        }
        return personFlowCols;
    }

    /**
     * For an ADD_NEW entry the employment record is the one that exists after the change, so
     * idafter is used; every other chg mode reads idbefore.
     */
    private Long getDepEmp(DynamicObject dy) {
        // 依据员工分录取得新老值
        if (ChgModeEnum.ADD_NEW.getChgMode().equals(dy.getString("chgmode"))) {
            return dy.getLong("idafter");
        }
        return dy.getLong("idbefore");
    }

    /**
     * Changes every row in dyCols in place and always ends with one update, whether completion
     * succeeded or not. Any exception in the try block marks the whole batch "1", including rows
     * already filled in before the failure, and the public completePersonFlow later recomputes
     * them all.
     */
    private void completePersonFlow(DynamicObject[] dyCols, boolean isInit) {
        try {
            // 部门人员id的key值
            String depEmpKey = getDepEmpIdKey(isInit);
            // 统计传入的人员流动科目的流入流出情况
            ThreeTuple<List<Long>, Map<Long, Integer>, Map<Long, Integer>> countFlowRecord = countFlowRecord(dyCols, depEmpKey);

            // 查询员工范围相关信息
            List<DynamicObject> empList = (List<DynamicObject>) HRMServiceHelper.invokeHRMPService(
                    "hrpi", "IHRPIDepempService", "listDataEmpOrgrelDys", new Object[]{countFlowRecord.item1});
            // Keyed by the employment id, which matches the ids countFlowRecord collected; if two
            // results share an id, the later one wins.
            Map<Long, DynamicObject> empMap = Maps.newHashMapWithExpectedSize(empList.size());
            // 组织一份员工id list
            List<Long> employeeList = Lists.newArrayListWithExpectedSize(dyCols.length);
            empList.forEach(item -> {
                empMap.put(HRJSONUtils.getLongValOfCustomParam(item.get("depemp.id")), item);
                employeeList.add(item.getLong("employee.id"));
            });

            // 查询所在的的集团信息
            List<Map<String, Object>> empentrelList = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService(
                    "hrpi", "IHRPIEmployeeService", "listBatchPropEmployeeAttachs",
                    new Object[]{employeeList, "employee,enterprise", "hrpi_empentrel"});
            // Keyed by employee id, so a row's employee.id from empMap leads to its enterprise.
            Map<Long, Map<String, Object>> empentrelMap = Maps.newHashMapWithExpectedSize(empentrelList.size());
            empentrelList.forEach(item -> {
                empentrelMap.put(HRJSONUtils.getLongValOfCustomParam(item.get("employee")), item);
            });

            for (DynamicObject dy : dyCols) {
                Date flowTime = dy.getDate("flowtime");
                //计算定位年、季度、月、周
                dy.set("flowyear", HRDateTimeUtils.getYear(flowTime));
                dy.set("flowquarter", HRDateTimeUtils.getQuarter(flowTime));
                dy.set("flowmonth", HRDateTimeUtils.getMonth(flowTime));
                dy.set("flowweek", HRDateTimeUtils.getWeek(flowTime));

                // With isInit true this reads the Long that createPersonFlow stored; rows reloaded
                // from the database need the depemp.id path.
                Long depEmpId = dy.getLong(depEmpKey);
                // A null empInfo (no employee data returned) leaves the person, org and enterprise
                // fields untouched, yet the row is still marked "0".
                DynamicObject empInfo = empMap.get(depEmpId);
                // 补充员工信息
                setPersonInfo(empInfo, dy);

                // 补充员工所属企业信息
                Map<String, Object> empentrelInfo = empInfo == null ? null : empentrelMap.get(empInfo.get("employee.id"));
                if (empentrelInfo != null) {
                    dy.set("enterprise", empentrelInfo.get("enterprise"));
                }
                // 判断流出是否大于流入
                setExceptionStatus(countFlowRecord.item2, countFlowRecord.item3, dy, depEmpKey);

                // 全部补全成功 --0
                dy.set("completionresult", "0");
            }

        } catch (Exception exception) {
            // 程序执行异常 -- 1
            LOG.error("PersonFlowServiceImpl.completePersonFlow fail", exception);
            for (DynamicObject dy : dyCols) {
                dy.set("completionresult", "1");
            }
        }

        PersonFlowRepository.update(dyCols);
    }

    /**
     * Copies person, employment, managing scope and labor relation ids from the remote result,
     * then resolves the admin org as of the row's flow time.
     */
    private void setPersonInfo(DynamicObject empInfo, DynamicObject dy) {
        if (empInfo == null) {
            return;
        }
        dy.set("person", empInfo.get("person.id"));
        dy.set("personname", empInfo.get("person.name"));
        dy.set("personnumber", empInfo.get("person.number"));
        // 人员对应的雇佣关系
        dy.set("employee", empInfo.get("employee.id"));
        // 人员对应的任职信息
        dy.set("cmpemp", empInfo.get("cmpemp.id"));
        dy.set("managescope", empInfo.get("cmpemp.managingscope.id"));
        dy.set("laborreltype", empInfo.get("employee.laborreltype.id"));

        // 组装行政组织相关信息
        setAdminOrgInfo(HRJSONUtils.getLongValOfCustomParam(empInfo.get("adminorg.id")), dy);
    }

    /**
     * Returns the batch's employment ids and per-id inflow and outflow counts. History comes from
     * stored rows for the same ids outside this batch, and the batch's inflows are added here. Its
     * outflows are not: setExceptionStatus adds them one at a time as it walks the batch. Example:
     * the history for id 5 is one IN, and the batch holds two OUT rows for 5. The first OUT sees
     * in 1, out 1 and stays "0"; the second sees out 2 and is flagged "1".
     */
    private ThreeTuple<List<Long>, Map<Long, Integer>, Map<Long, Integer>> countFlowRecord(DynamicObject[] dyCols, String depEmpKey) {
        List<Long> depEmpIds = Lists.newArrayListWithExpectedSize(dyCols.length);
        List<Long> ids = Lists.newArrayListWithExpectedSize(dyCols.length);
        Map<Long, Integer> flowInCountMap = new HashMap<>(16);
        Map<Long, Integer> flowOutCountMap = new HashMap<>(16);
        Arrays.stream(dyCols).forEach(item -> {
            depEmpIds.add(item.getLong(depEmpKey));
            ids.add(item.getLong("id"));
        });
        // 依据人员id，查询人员流动科目表，统计人员流入流出情况
        DynamicObject[] dys = PersonFlowRepository.query("id,flowtype,depemp", new QFilter[]{new QFilter("depemp", "in", depEmpIds).and(new QFilter("id", "not in", ids))});
        // Queried rows always hold a reference, so the depemp.id path is used here whatever isInit
        // is.
        for (DynamicObject dy : dys) {
            handleFlowCount(flowInCountMap, flowOutCountMap, dy, "depemp.id");
        }
        // 在当前记录中，统计流入情况
        for (DynamicObject dy : dyCols){
            if(FlowTypeEnum.IN.getValue().equals(dy.getString("flowtype"))){
                addCount(flowInCountMap, dy.getLong(depEmpKey));
            }
        }
        return new ThreeTuple<>(depEmpIds, flowInCountMap, flowOutCountMap);
    }

    /**
     * Any type other than the IN value, including an unknown one, is counted as an outflow.
     */
    private void handleFlowCount(Map<Long, Integer> flowInCountMap, Map<Long, Integer> flowOutCountMap, DynamicObject dy, String depEmpKey) {
        String type = dy.getString("flowtype");
        Long depEmpId = dy.getLong(depEmpKey);
        if (FlowTypeEnum.IN.getValue().equals(type)) {
            addCount(flowInCountMap, depEmpId);
        } else {
            addCount(flowOutCountMap, depEmpId);
        }
    }

    /**
     * A missing id starts at 1; otherwise the stored count goes up by one.
     */
    private void addCount(Map<Long, Integer> flowCountMap, Long depEmpId) {
        Integer count = flowCountMap.get(depEmpId);
        if (count == null) {
            flowCountMap.put(depEmpId, 1);
        } else {
            flowCountMap.put(depEmpId, ++count);
        }
    }

    /**
     * Only OUT rows can become "1"; IN rows and rows of any other type get "0". The current
     * outflow goes into the shared map before the comparison, so later OUT rows of the same batch
     * see the earlier ones, and batch order decides which row gets flagged.
     */
    private void setExceptionStatus(Map<Long, Integer> flowInCountMap, Map<Long, Integer> flowOutCountMap, DynamicObject dy, String depEmpKey) {
        String type = dy.getString("flowtype");
        Long depEmpId = dy.getLong(depEmpKey);

        // 默认正常
        String exceptionStatus = "0";

        // 获取流入流出科目的时候，进行判断；在流入的时候不改变异常状态
        if (FlowTypeEnum.OUT.getValue().equals(type)) {
            // 先统计本记录的流出情况
            addCount(flowOutCountMap, depEmpId);
            Integer inCount = flowInCountMap.get(depEmpId);
            Integer outCount = flowOutCountMap.get(depEmpId);

            // 异常情况：流入为0、流入数量小于流出数量
            if (inCount == null || inCount < outCount) {
                exceptionStatus = "1";
            }
        }
        dy.set("exceptionstatus", exceptionStatus);
    }

    /**
     * Makes one remote call per row, asking for the admin org structure as of the row's flowtime.
     * The result map is keyed by the org id as a string. When the org is missing from the result,
     * only adminorg is set and the history and long-number fields stay empty.
     */
    private void setAdminOrgInfo(Long adminOrgId, DynamicObject dy) {
        dy.set("adminorg", adminOrgId);
        List<Long> ids = new ArrayList<>();
        ids.add(adminOrgId);
        // 获取行政组织历史版本ID和对应的长整数层级ID
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> result =
                (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos",
                        "IHAOSBatchAdminOrgStructQueryService", "adminOrgStructQuery", new Object[]{ids, dy.getDate("flowtime"), Boolean.TRUE});
        Map<String, Object> infoMap = result.get(String.valueOf(adminOrgId));
        if (infoMap != null) {
            dy.set("adminorghis", infoMap.get("id"));
            dy.set("orglonghisid", infoMap.get("adminorgstructvid"));
            dy.set("orglongnumber", infoMap.get("longnumber"));
        }
    }

    /**
     * createPersonFlow stores depemp as a plain Long id, so new rows are read with depemp; rows
     * loaded by a query hold a reference and are read through depemp.id.
     */
    private String getDepEmpIdKey(boolean isInit) {
        if (isInit) {
            return "depemp";
        }
        return "depemp.id";
    }
}
