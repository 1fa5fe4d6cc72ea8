/*
 * Copies attachments onto target entities once change records take effect, and tracks the outcome
 * of that copy on the bills the records came from. The public entry groups records first by bill
 * source number and then by file mapping id, and hands each group to a private routine. That
 * routine gathers the attachment parameter rows whose source control type is "0", reads the
 * matching source attachments in batches, copies them and saves them together, and then marks
 * qualifying bills as synced. On any exception it instead marks those bills as failed and writes a
 * shortened error text into the records' parameter rows.
 */
package kd.hr.hpfs.business.application.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.domain.utils.RepositoryUtils;
import kd.sdk.hr.hpfs.business.internal.Repository.FileMapManagerRepository;
import kd.sdk.hr.hpfs.business.utils.AttachmentUtils;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;
import kd.sdk.hr.hpfs.utils.PerChgNewBillUtils;
import kd.sdk.hr.hpfs.utils.PerChgStatusUtils;

/**
 * @description:移交变动记录附件信息生效
 */
public class ChgAttachmentService {
    private static final Log LOG = LogFactory.getLog(ChgAttachmentService.class);
    /**
     * Single shared instance, returned by getInstance; the class keeps no instance fields, so one
     * object serves every caller.
     */
    private static final ChgAttachmentService CHG_ATTACHMENT_SERVICE = new ChgAttachmentService();

    public static ChgAttachmentService getInstance() {
        return CHG_ATTACHMENT_SERVICE;
    }

    /**
     * 变动记录生效后同步附件信息
     *
     * @param chgRecords 变动记录集合
     */
    public void chgRecordAfterEffectSyncAttachment(List<DynamicObject> chgRecords) {
        if (CollectionUtils.isEmpty(chgRecords)) {
            LOG.warn("chgRecords is empty.");

            return;
        }

        // Collects distinct nonzero file mapping ids so all mappings are read in one query;
        // records whose id is 0 still form their own group below.
        Set<Long> fileMappingIds = chgRecords.stream().map(chgRecord -> chgRecord.getLong("chgaction.filemapping.id"))
                .filter(fileMappingId -> fileMappingId != 0).collect(Collectors.toSet());
        LOG.info("fileMappingIds:{}", fileMappingIds);
        Map<Long, DynamicObject> fileMappingMap = FileMapManagerRepository.queryByIds(fileMappingIds, null);

        // 按单据来源单号分组
        Map<String, List<DynamicObject>> groupBySourceNumberChgRecordsMap =
                chgRecords.stream().collect(Collectors.groupingBy(chgRecord -> chgRecord.getString("billsource.number")));

        // The bill source number names the entity type that holds the bills, so grouping by it
        // lets one service helper load and save all bills of a group.
        groupBySourceNumberChgRecordsMap.forEach((billSourceNumber, groupBySourceNumberChgRecords) -> {
            // 按文件映射ID分组
            Map<Long, List<DynamicObject>> groupByFileMappingChgRecordsMap = groupBySourceNumberChgRecords.stream()
                    .collect(Collectors.groupingBy(chgRecord -> chgRecord.getLong("chgaction.filemapping.id")));
            groupByFileMappingChgRecordsMap.forEach((fileMappingId, groupByFileMappingChgRecords) -> {
                syncAttachment(groupByFileMappingChgRecords, fileMappingMap.get(fileMappingId), billSourceNumber);
            });
        });
    }

    /**
     * Handles one group that shares a bill source entity and a file mapping. Its steps run in
     * order: collect parameter rows, load the bills and pick those needing a status change, then
     * copy and save attachments, or record the failure.
     */
    private void syncAttachment(List<DynamicObject> chgRecords, DynamicObject fileMapping, String billSourceNumber) {
        List<String> billIds = new ArrayList<>(10);
        List<Long> needUpdatePerChgStatusBillIds = new ArrayList<>(10);
        List<DynamicObject> needUpdateErrorMessageChgRecords = new ArrayList<>(10);
        Map<String, Set<String>> srcEntityIdsMap = new HashMap<>(16);
        Map<String, Set<String>> srcEntityAttachmentPanelKeysMap = new HashMap<>(16);

        chgRecords.forEach(chgRecord -> {
            long billId = chgRecord.getLong("bill");
            // String ids serve only the log line below; the long id drives the status query.
            billIds.add(chgRecord.getString("bill"));

            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billSourceNumber);
            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
            // A bill is tracked only when its entity defines a perchgstatus field; otherwise its
            // id is left out and the load below never returns it.
            if (allFields.containsKey("perchgstatus")) {
                needUpdatePerChgStatusBillIds.add(billId);
            }

            DynamicObjectCollection attParamEntry = chgRecord.getDynamicObjectCollection("attparamentry");
            attParamEntry.forEach(attParamEntryItem -> {
                // 只处理附件来源控件类型为0的参数
                String attSrcCtrlType = attParamEntryItem.getString("attsrcctrltype");
                if (!HRStringUtils.equals(attSrcCtrlType, "0")) {
                    return;
                }

                // 需要更新错误信息的"移交变动记录"单据
                if (!needUpdateErrorMessageChgRecords.contains(chgRecord)) {
                    needUpdateErrorMessageChgRecords.add(chgRecord);
                }

                String attSrcCtrlNum = attParamEntryItem.getString("attsrcctrlnum");
                String srcEntityNum = attParamEntryItem.getString("attsrcentitynum");
                String attSrcEntityId = attParamEntryItem.getString("attsrcentityid");

                // Source ids and panel keys are both grouped by source entity number, so one
                // attachment query per entity covers the whole group; two rows on the same entity
                // with panels A and B give one query over both panels.
                if (!srcEntityIdsMap.containsKey(srcEntityNum)) {
                    srcEntityIdsMap.put(srcEntityNum, new HashSet<>(10));
                }
                srcEntityIdsMap.get(srcEntityNum).add(attSrcEntityId);

                if (!srcEntityAttachmentPanelKeysMap.containsKey(srcEntityNum)) {
                    srcEntityAttachmentPanelKeysMap.put(srcEntityNum, new HashSet<>(10));
                }
                srcEntityAttachmentPanelKeysMap.get(srcEntityNum).add(attSrcCtrlNum);
            });
        });
        LOG.info("billSourceNumber:{},billIds:{},needUpdatePerChgStatusBillIds:{},srcEntityIdsMap:{}", billSourceNumber, billIds,
                needUpdatePerChgStatusBillIds, srcEntityIdsMap);

        List<DynamicObject> needUpdatePerChgStatusBills = new ArrayList<>(10);
        HRBaseServiceHelper billServiceHelper = new HRBaseServiceHelper(billSourceNumber);
        // Only the perchgstatus field is loaded, for the collected ids.
        DynamicObject[] bills = billServiceHelper.load("perchgstatus", new QFilter[] {new QFilter("id", "in", needUpdatePerChgStatusBillIds)});
        // With no bill loaded and no type "0" parameter row there is nothing to copy or mark, and
        // the method ends here; bills of an entity without perchgstatus still get their copies.
        if (bills.length == 0 && srcEntityIdsMap.isEmpty()) {
            return;
        }
        Arrays.stream(bills).forEach(bill -> {
            List<String> perChgStatusList = PerChgStatusUtils.getStatus(bill);
            // 已经成功的不需要判断
            if (perChgStatusList.contains(PerChgStatusEnum.SUCCESS.getCode())) {
                return;
            }

            // 最小闭环成功，但未同步附件成功时需要更新
            if (perChgStatusList.contains(PerChgStatusEnum.SMALLEST_SUCCESS.getCode())
                    && !perChgStatusList.contains(PerChgStatusEnum.SYNC_ATTMENT_S.getCode())) {
                // A bill qualifies only when its status list holds SMALLEST_SUCCESS without
                // SYNC_ATTMENT_S; for example [SMALLEST_SUCCESS] qualifies, while
                // [SMALLEST_SUCCESS, SYNC_ATTMENT_S] does not.
                needUpdatePerChgStatusBills.add(bill);
            }
        });

        try {
            // Without a file mapping, or without any type "0" parameter row, there is nothing to
            // copy, yet qualifying bills are still marked as synced.
            if (fileMapping == null) {
                LOG.info("fileMapping is null");
                updatePerChgStatusIsSyncAttachmentSuccess(needUpdatePerChgStatusBills, billServiceHelper);

                return;
            }
            if (srcEntityIdsMap.isEmpty()) {
                LOG.info("srcEntityIdsMap is empty");
                updatePerChgStatusIsSyncAttachmentSuccess(needUpdatePerChgStatusBills, billServiceHelper);

                return;
            }

            List<DynamicObject> targetAttachments = new ArrayList<>(10);

            Map<String, Map<String, List<DynamicObject>>> srcEntityAttachmentsMap = new HashMap<>(16);
            // One lookup per source entity returns its attachments keyed by source entity id,
            // limited to the panel keys collected for that entity.
            srcEntityIdsMap.forEach((srcEntityNum, srcEntityIds) -> {
                srcEntityAttachmentsMap.put(srcEntityNum, AttachmentUtils
                        .getAttachmentPanelData(null, srcEntityIds, srcEntityAttachmentPanelKeysMap.get(srcEntityNum)));
            });

            chgRecords.forEach(chgRecord -> {
                DynamicObjectCollection attParamEntry = chgRecord.getDynamicObjectCollection("attparamentry");
                if (attParamEntry.isEmpty()) {
                    return;
                }
                // Walks backwards so removing row i does not shift the indexes of rows still to be
                // visited.
                for (int i = attParamEntry.size() - 1; i >= 0; i--) {
                    DynamicObject attParamEntryItem = attParamEntry.get(i);
                    // 只处理附件来源控件类型为0的参数
                    String attSrcCtrlType = attParamEntryItem.getString("attsrcctrltype");
                    if (!HRStringUtils.equals(attSrcCtrlType, "0")) {
                        continue;
                    }

                    String srcEntityNum = attParamEntryItem.getString("attsrcentitynum");
                    String attSrcEntityId = attParamEntryItem.getString("attsrcentityid");

                    String attSrcCtrlNum = attParamEntryItem.getString("attsrcctrlnum");
                    String tarEntityNum = attParamEntryItem.getString("atttarentitynum");
                    String attTarEntityId = attParamEntryItem.getString("atttarentityid");
                    String attTarCtrlNum = attParamEntryItem.getString("atttarctrlnum");

                    Map<String, List<DynamicObject>> srcAttachmentMap = srcEntityAttachmentsMap.get(srcEntityNum);
                    List<DynamicObject> srcAttachments = srcAttachmentMap.get(attSrcEntityId);
                    // A row whose source entity has no attachments, or none on its own panel, is
                    // removed from the record's parameter entry.
                    if (CollectionUtils.isEmpty(srcAttachments)) {
                        // 清理附件参数实体里面该条数据
                        attParamEntry.remove(i);

                        continue;
                    }

                    // The batch lookup can return attachments from several panels of one entity,
                    // so each row keeps only those on its own source panel.
                    List<DynamicObject> attachments =
                            srcAttachments.stream().filter(srcAttachment -> HRStringUtils.equals(srcAttachment.getString("fattachmentpanel"), attSrcCtrlNum))
                                    .collect(Collectors.toList());
                    if (CollectionUtils.isEmpty(attachments)) {
                        // 清理附件参数实体里面该条数据
                        attParamEntry.remove(i);

                        continue;
                    }

                    // 复制源附件到目标实体
                    attachments.forEach(srcAttachment -> targetAttachments
                            .add(AttachmentUtils.copySourceAttachmentToTargetAttachment(srcAttachment, attTarEntityId, tarEntityNum, attTarCtrlNum)));
                }
            });

            // 保存附件信息
            if (!CollectionUtils.isEmpty(targetAttachments)) {
                // Copies from every record in the group are saved in a single call.
                LOG.info("Save targetAttachments size:{}", targetAttachments.size());
                RepositoryUtils.saveDynamicObjects("bos_attachment", targetAttachments.toArray(new DynamicObject[0]));
            }
            // Bills are marked as synced only after the save has returned.
            updatePerChgStatusIsSyncAttachmentSuccess(needUpdatePerChgStatusBills, billServiceHelper);
            // Clears the error message on every parameter row of the listed records, whatever its
            // control type.
            needUpdateErrorMessageChgRecords.forEach(chgRecord -> {
                DynamicObjectCollection attParamEntry = chgRecord.getDynamicObjectCollection("attparamentry");
                attParamEntry.forEach(attParamEntryItem -> attParamEntryItem.set("attparamerrormsg", null));
            });
        } catch (Exception e) {
            LOG.error(PerChgStatusEnum.SYNC_ATTMENT_F.getDesc(), e);

            // When no bill needs a status change and no record has a type "0" row, there is no
            // status or error text to write.
            if (CollectionUtils.isEmpty(needUpdatePerChgStatusBills)
                    && CollectionUtils.isEmpty(needUpdateErrorMessageChgRecords)) {
                return;
            }

            // An exception whose message is empty is recorded under the NullPointerException class
            // name.
            String message = HRStringUtils.isEmpty(e.getMessage()) ? NullPointerException.class.getName() : e.getMessage();

            needUpdatePerChgStatusBills
                    .forEach(bill -> PerChgNewBillUtils.setPerChgStatusToDy(bill, PerChgStatusEnum.SYNC_ATTMENT_F.getCode()));
            needUpdateErrorMessageChgRecords.forEach(chgRecord -> {
                DynamicObjectCollection attParamEntry = chgRecord.getDynamicObjectCollection("attparamentry");
                attParamEntry.forEach(attParamEntryItem -> {
                    // 只处理附件来源控件类型为0的参数
                    String attSrcCtrlType = attParamEntryItem.getString("attsrcctrltype");
                    if (!HRStringUtils.equals(attSrcCtrlType, "0")) {
                        return;
                    }

                    // Only type "0" rows receive the text, cut to its leftmost 255 characters; the
                    // change records are changed in memory, and this method saves only the bills.
                    attParamEntryItem.set("attparamerrormsg", StringUtils.left(message, 255));
                });
            });

            billServiceHelper.save(needUpdatePerChgStatusBills.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Stamps the sync-success code on each bill and saves them all in one call; an empty list
     * writes nothing.
     */
    private void updatePerChgStatusIsSyncAttachmentSuccess(List<DynamicObject> needUpdatePerChgStatusBills, HRBaseServiceHelper billServiceHelper) {
        if (!CollectionUtils.isEmpty(needUpdatePerChgStatusBills)) {
            needUpdatePerChgStatusBills
                    .forEach(bill -> PerChgNewBillUtils.setPerChgStatusToDy(bill, PerChgStatusEnum.SYNC_ATTMENT_S.getCode()));
            billServiceHelper.save(needUpdatePerChgStatusBills.toArray(new DynamicObject[0]));
        }
    }
}
