/*
 * Copies employees' current contact details onto their blacklist entries. The event's business
 * keys are change-record ids, and ChgRecordRepository turns them into employee ids. Current phone
 * and peremail values and the blacklist rows for those employees are each loaded and indexed by
 * employee id. Any blacklist phone or email that differs is overwritten, and all changed rows are
 * saved in one batch. Failures are logged and rethrown.
 */
package kd.hr.hpfs.business.application.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.domain.perchg.ChgRecordRepository;
import kd.hr.hpfs.business.infrastructure.client.hrpi.HRPIEmployeeRepository;
import kd.hr.hpfs.business.infrastructure.client.hrpi.HpfsBlackListRepository;

/**
 * @Description 人员信息变动业务事件插件，根据人员信息变动记录定位对应人员
 * 接收到事件后，将人员最新的联系方式同步到黑名单数据
 */
public class UpdateBlackListByEmpChangeEventServicePlugin implements IEventServicePlugin {
    private static final Log LOG = LogFactory.getLog(UpdateBlackListByEmpChangeEventServicePlugin.class);

    @Override
    public Object handleEvent(KDBizEvent kdBizEvent) {
        try {
            EntityEvent entityEvent = (EntityEvent) kdBizEvent;
            // 获取人员信息变动记录ID
            List<String> businessKeys = entityEvent.getBusinesskeys();
            if (CollectionUtils.isEmpty(businessKeys)) {
                LOG.warn("BlackListChangePlugin businessKeys is empty, nothing to process.");
                return null;
            }
            LOG.info("start BlackListChangePlugin businessKeys|{}", businessKeys);
            // Each key is parsed with Long.valueOf; a non-numeric key throws
            // NumberFormatException, which the catch below logs and rethrows.
            List<Long> chgRecordIds = businessKeys.stream().map(Long::valueOf).collect(Collectors.toList());
            // 通过变动记录的id获取人员信息，并查询到对应的人员信息的联系方式
            List<Long> empList = ChgRecordRepository.getEmpInfoChangeRecordMapByChgRecordId(chgRecordIds);
            DynamicObject[] empIdPerContacts = HRPIEmployeeRepository.getPerContacts("employee.id,phone,peremail", empList);
            // toMap has no merge function, so two contact rows for the same employee id throw
            // IllegalStateException; the blacklist map below has the same rule.
            Map<Long, DynamicObject> empIdPerContactMap = Arrays.stream(empIdPerContacts)
                    .collect(Collectors.toMap(dy -> dy.getLong("employee.id"), dy -> dy));
            // 基于员工id查询黑名单
            DynamicObject[] blackListDys = HpfsBlackListRepository.queryBlackListByEmployeeIds("employee.id,phone,email", empList);
            Map<Long, DynamicObject> empBlackListMap = Arrays.stream(blackListDys)
                    .collect(Collectors.toMap(dy -> dy.getLong("employee.id"), dy -> dy));
            // 遍历黑名单数据，联系方式有更改的记录统一更新
            List<DynamicObject> blackToUpdateList = new ArrayList<>(16);
            // Driven by the blacklist rows, so an employee with contact data but no blacklist
            // entry gets no new row, and a blacklist entry with no contact row is left unchanged.
            empBlackListMap.forEach((empId, blackListDy) -> {
                DynamicObject perContactDy = empIdPerContactMap.get(empId);
                boolean isChange = false;
                if (perContactDy != null && blackListDy != null) {
                    // A null blacklist phone always counts as a change, even when the contact
                    // phone is also null. A row with null on both sides is therefore marked and
                    // saved with null again.
                    if (blackListDy.getString("phone") == null || !HRStringUtils.equals(blackListDy.getString("phone"), perContactDy.getString("phone"))) {
                        blackListDy.set("phone", perContactDy.getString("phone"));
                        isChange = true;
                    }
                    // The blacklist email is compared with the contact's peremail field, not a
                    // field named email, and a null email is again always treated as changed.
                    if (blackListDy.getString("email") == null || !HRStringUtils.equals(blackListDy.getString("email"), perContactDy.getString("peremail"))) {
                        blackListDy.set("email", perContactDy.getString("peremail"));
                        isChange = true;
                    }
                }
                if (isChange) {
                    blackToUpdateList.add(blackListDy);
                }
            });
            // The save call happens only when at least one row was marked, so an event with no
            // differences writes nothing.
            if (blackToUpdateList.size() > 0) {
                HpfsBlackListRepository.saveBlackList(blackToUpdateList.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            LOG.error("BlackListChangePlugin Error processing KDBizEvent: {}", e.getMessage(), e);
            // The exception is rethrown after logging, so the caller still gets the failure rather
            // than a null result.
            throw e;
        }

        return null;
    }

}
