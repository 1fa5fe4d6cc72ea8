/*
 * When a position assignment ends, this ends the active current superior-subordinate relations
 * linked to it and records each change in the pending change record. finishSupRel reads the
 * assignment, finds the change record by the entity's affrecord id among
 * ChgRecordOpHelper.getChgRecords(), and loads the matching relations. handleFinishSupRelDys
 * reads the new end date from the assignment's after-image in that record. It then updates each
 * relation's end date and status, and appends a before/after entry per relation to the record's
 * paramentry collection.
 */
package kd.hr.hpfs.business.application.service;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.hpfs.chgrecord.serialization.CustomDynamicObjectJsonSerializer;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;
import kd.hrmp.hrpi.common.enums.BusinessStatusEnum;
import kd.sdk.hr.hpfs.utils.ChgRecordOpHelper;
import kd.sdk.hr.hpfs.utils.ChgUtils;
import kd.sdk.hr.hrpi.common.enums.EmployeeModelConfigTypeEnum;

public class FinishEmpSupRelService {
    /**
     * Eagerly built single instance handed out by getInstance.
     */
    private static final FinishEmpSupRelService EMP_SUP_REL_SERVICE = new FinishEmpSupRelService();
    private static final String HRPI_EMPSUPREL = "hrpi_empsuprel";
    private static final Log LOG = LogFactory.getLog(FinishEmpSupRelService.class);

    public static FinishEmpSupRelService getInstance() {
        return EMP_SUP_REL_SERVICE;
    }

    /**
     * 任职经历截止时，关联的上下级关系数据如何处理
     */
    public void finishSupRel(DynamicObject dataEntity, boolean isChangeTpl) {
        //任职记录
        DynamicObject empposorgrel = dataEntity.getDynamicObject("bb_po_tid");
        if (empposorgrel != null) {//为空时直接跳过
            Map<Long, DynamicObject> affRecordMap = ChgRecordOpHelper.getChgRecords();
            long affRecordId = dataEntity.getLong("affrecord"); //获取传过来的id
            DynamicObject affRecordDy = affRecordMap.get(affRecordId);
            // If no change record is registered under affrecord, only a warning is logged and no
            // relation is touched.
            if (affRecordDy == null) { // 如果变动记录为空
                LOG.warn("affRecordMap is empty,affRecordId:{}", affRecordId);
                return;
            }
            Object pkValue = empposorgrel.getPkValue();
            // Always matches relations where this assignment is on the employee side. With
            // isChangeTpl, the filter also matches relations where it is the superior side. The or
            // joins only these two conditions; the status and current-data filters apply to both
            // through the filter array.
            QFilter filter = new QFilter("empposorgrel", "=", pkValue);
            if (isChangeTpl) {//联动模板
                filter = filter.or(new QFilter("superiorempposorgrel", "=", pkValue));
            }
            QFilter statusFilter = new QFilter("businessstatus", "=", "1");
            QFilter isCurrentFilter = new QFilter("iscurrentdata", "=", "1");
            HRBaseServiceHelper helper = new HRBaseServiceHelper(HRPI_EMPSUPREL);
            DynamicObject[] suprels = helper.loadDynamicObjectArray(new QFilter[]{filter, statusFilter, isCurrentFilter});
            // 查询出与该任职记录关联且状态为正常的当前上下级关系数据
            handleFinishSupRelDys(suprels, affRecordDy);
        }

    }


    /**
     * 处理截止员工上下级关系数据
     */
    private void handleFinishSupRelDys(DynamicObject[] suprels, DynamicObject affRecord) {
        DynamicObjectCollection entry = affRecord.getDynamicObjectCollection("paramentry");
        // Picks the first paramentry row for hrpi_empposorgrel with paramchgmode "1" and takes its
        // after-image JSON. If there is none, the empty default ends the method with a warning.
        String dataAfter = entry.stream()
                .filter(dy -> "hrpi_empposorgrel".equals(dy.getString("paramchgentity.id")) && "1".equals(dy.get("paramchgmode")))
                .map(dy -> dy.getString("paramdataafter_tag")).findFirst().orElse("");
        if (StringUtils.isEmpty(dataAfter)) {
            LOG.warn("paramdataafter_tag is empty,affRecord.id:{}", affRecord.getLong("id"));
            return;
        }
        DynamicObject empposrel = CustomDynamicObjectJsonSerializer.parseDynamicObjectJson(affRecord, dataAfter, "hrpi_empposorgrel");
        Date endDate = empposrel.getDate("enddate");
        Date today = new Date();
        String privacyPropJson = ChgUtils.getPrivacyPropJson();
        for (DynamicObject suprel : suprels) {
            // One new paramentry row per relation; dataBefore is captured before any field is set,
            // so it holds the values before the change.
            DynamicObject newEntryItem = entry.addNew();
            String dataBefore = ChgUtils.setDataBefore(newEntryItem, suprel, privacyPropJson); // suprel前

            Date startDate = suprel.getDate("startdate");
            // The relation's end date never precedes its start date: if the assignment ends before
            // the relation starts, the relation ends on its own start date.
            Date supRelEndDate = endDate.before(startDate) ? startDate : endDate;
            suprel.set("enddate", supRelEndDate); // 更新suprel截止日期
            // An end date earlier than now marks the relation expired; a future end date leaves
            // its status as it is.
            if (supRelEndDate.before(today)) {
                // 如果截至日期在当前之前，更新状态
                suprel.set("businessstatus", BusinessStatusEnum.BUSINESS_EXPIRED.getCode());
            }

            String employeeModel = EmployeeModelConfigTypeEnum.ASSIGNMENT_ATTACH_MODEL.getCode();
            String timelineModelType = TimelineModelTypeEnum.INTERRUPTION_OVERLAP.getType();
            // The same row is passed as both old and new object, with change mode "1" and the
            // assignment-attach and interruption-overlap model codes.
            ChgUtils.buildChgRecordEntry(newEntryItem, "1", HRPI_EMPSUPREL, suprel, suprel,
                    dataBefore, employeeModel, timelineModelType, privacyPropJson); // 构建变动记录
        }
    }


}
