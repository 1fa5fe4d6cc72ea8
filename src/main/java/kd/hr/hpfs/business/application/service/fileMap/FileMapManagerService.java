/*
 * Keeps the field mappings between personnel business bills and person-file target entities.
 * saveFileMapManager loads the mapping records for the given source bills, or builds one for the
 * "extBill" scene. It then merges each FileMapManagerVO into an entry row keyed by source entry
 * and target entity, and merges its FileMapVO items into that row's sub-entry rows. Before each
 * sub-entry merge, insertOrUpdatePersonfields refreshes the hpfs_personfield catalogue of the
 * target entity under a distributed lock, so target-field lookups find current rows. Plain keys
 * and "_c"-suffixed keys form two parallel paths, the suffixed one used by the "hcf" scene and the
 * candidate grids. Form helpers copy sub-entry rows into a page grid with labels taken from the
 * form's control tree, and lookups give the blacklist fields (cached per page) and the entities
 * that skip validation.
 */
package kd.hr.hpfs.business.application.service.fileMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.application.service.fileMap.vo.FileMapManagerVO;
import kd.hr.hpfs.business.application.service.fileMap.vo.FileMapVO;
import kd.hr.hpfs.business.domain.perchg.ChgMappingRepository;
import kd.hr.hpfs.business.domain.utils.RepositoryUtils;
import kd.hr.hpfs.common.utils.MetaUtils;
import kd.hr.hpfs.business.domain.config.DevParamConfigRepository;
import kd.sdk.hr.hpfs.business.utils.AttachmentUtils;
import kd.sdk.hr.hpfs.common.constants.FileMapManagerConstants;
import kd.sdk.hr.hpfs.common.enums.FieldTypeEnum;

/**
 * Stateless service: every method reads metadata or the database on each call, and only
 * getAllBlackListFields keeps a result, in the caller's page cache.
 */
public class FileMapManagerService implements IFileMapManagerService, FileMapManagerConstants {

    private static final Log LOG = LogFactory.getLog(FileMapManagerService.class);
    /**
     * Column that orders entry and sub-entry rows; new rows continue from the last row's value,
     * see initSeq.
     */
    private static final String SEQ = "seq";
    private static final String C_SUFFIX = "_c";
    /**
     * Joined with the target entity id by "_" to name the lock, so each target entity's catalogue
     * refresh is serialised on its own.
     */
    private static final String LOCK_PREFIX = "hpfspersonfields";
    /**
     * Wait passed to DLock.tryLock before the catalogue refresh is given up.
     */
    private static final Long LOCK_TIME_OUT = 10000L;
    /**
     * Appended to entity numbers to form the dev-param business keys that hold blacklisted fields,
     * e.g. "x" becomes "x_fields_blacklist".
     */
    private static final String KEY_SUFFIX = "_fields_blacklist";

    /**
     * Dev-param business key whose comma-separated value lists extra entities that skip the
     * write-person-info validation.
     */
    private static final String SKIP_ENTITY_CONFIG_KEY = "hpfs_filemap_validate_skip_entitynumber";

    @Override
    public void saveFileMapManager(List<String> sourceEntitys, List<FileMapManagerVO> fileMapManagerList, boolean isHcf) {
        // true maps to the "hcf" scene (the "_c" entry path); false maps to an empty scene, which
        // takes the plain entry path and never creates a record.
        saveFileMapManager(sourceEntitys, fileMapManagerList, isHcf ? "hcf" : "");
    }

    /**
     * Merges the VOs into every mapping record of the source bills and saves them in one
     * operation; any failed save becomes a KDBizException.
     */
    @Override
    public void saveFileMapManager(List<String> sourceEntitys, List<FileMapManagerVO> fileMapManagerList, String scene) {
        // Records are matched on personnelbusinessbill being one of sourceEntitys.
        DynamicObject[] fileMapDys = getFileMapDys(sourceEntitys);
        if (fileMapDys == null || fileMapDys.length == 0) {
            // Only the "extBill" scene may create a record when none exists; every other scene
            // returns here silently, without saving or refreshing any catalogue.
            if (!"extBill".equals(scene)) {
                return;
            }
            // A created record is built from the first source entity only, so sourceEntitys must
            // not be empty in this scene.
            fileMapDys = new DynamicObject[]{createDyForExtBill(sourceEntitys.get(0))};
        }
        for (DynamicObject dy : fileMapDys) {
            // Only "hcf" writes the "_c" entries; "extBill" and any other scene write the plain
            // entries.
            if ("hcf".equals(scene)) {
                addOrUpdateEntryEntityForHcf(dy, fileMapManagerList);
            } else {
                addOrUpdateEntryEntity(dy, fileMapManagerList);
            }
        }
        // The save runs against one entity type taken from the first record, so all loaded records
        // are expected to share that type.
        String entityNumber = fileMapDys[0].getDataEntityType().getName();
        OperateOption option = OperateOption.create();
        // These option variables are meant to let the save skip the right and data-permission
        // checks for this system-driven write.
        option.setVariableValue("ishasright", Boolean.TRUE.toString());
        option.setVariableValue("skipCheckDataPermission", "true");
        OperationResult result = OperationServiceHelper.executeOperate("save", entityNumber, fileMapDys, option);
        // The catalogue saves made during the merge ran earlier as their own save operations, so
        // this check covers only the mapping records.
        if (!result.isSuccess()) {
            StringBuilder sb = new StringBuilder();
            List<IOperateInfo> errorList = result.getAllErrorOrValidateInfo();
            if (!CollectionUtils.isEmpty(errorList)) {
                for (IOperateInfo info : errorList) {
                    // Messages are joined with commas; with no messages the exception text is
                    // "save error".
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(info.getMessage());
                }
            }
            throw new KDBizException(sb.length() > 0 ? sb.toString() : "save error");
        }
    }

    /**
     * Builds a new, unsaved mapping record for the bill number, points it at the matching
     * bos_entityobject and gives it a number and name that do not reuse an existing "_n" suffix.
     * Example: bill "B" with an existing record "B_2" gets number "B_3"; with no "B_n" record it
     * gets plain "B".
     */
    private DynamicObject createDyForExtBill(String number) {
        DynamicObject bill = ChgMappingRepository.getInstance().generateEmptyDynamicObject();
        HRBaseServiceHelper entityobjectHelper = new HRBaseServiceHelper("bos_entityobject");
        DynamicObject businessBill = entityobjectHelper.queryOne(number);
        bill.set("personnelbusinessbill", businessBill);
        // The bill number is the prefix for both columns, so a name suffix is only seen on a
        // record that also matches this filter.
        QFilter qFilter = new QFilter("number", "like", number + "%").or("name", "like", number + "%");
        DynamicObject[] dys = ChgMappingRepository.getInstance().loadDynamicObjectArray(qFilter.toArray());
        String billNumber = number;
        // The default name is the localized name of the business bill, so queryOne must find the
        // bill.
        String billName = businessBill.getLocaleString("name").getLocaleValue();
        if (dys != null && dys.length > 0) {
            long numberIndex = -1L;
            long nameIndex = -1L;
            // The highest positive suffix is kept, whatever the query order of the records.
            for (DynamicObject dy : dys) {
                String num = dy.getString("number");
                String name = dy.getString("name");
                if (num != null && num.startsWith(billNumber + "_")) {
                    long suffix = getIndex(num, (billNumber + "_"));
                    // Only suffixes above zero count; "B_0" or "B_x" leave the index at -1, and
                    // the plain value is then used.
                    if (suffix > 0L) {
                        numberIndex = Math.max(numberIndex, suffix);
                    }
                }
                if (name != null && name.startsWith(billName + "_")) {
                    long suffix = getIndex(name, (billName + "_"));
                    if (suffix > 0L) {
                        nameIndex = Math.max(nameIndex, suffix);
                    }
                }
            }
            if (numberIndex > 0) {
                // Example: numberIndex 4 gives "B_5".
                billNumber = billNumber + "_" + (numberIndex + 1);
            }
            if (nameIndex > 0) {
                billName = billName + "_" + (nameIndex + 1);
            }
        }
        bill.set("number", billNumber);
        bill.set("name", billName);
        // The creator is the user of the current request.
        bill.set("creator", RequestContext.get().getCurrUserId());
        return bill;
    }

    /**
     * Gives the number that follows the prefix, or -1 when the value lacks the prefix, has nothing
     * after it, or is not a valid long. Example: "B_12" with prefix "B_" gives 12; "B_1a" gives -1
     * because the parse exception is swallowed.
     */
    private long getIndex(String value, String prefix) {
        long index = -1L;
        if (value != null && value.startsWith(prefix)) {
            String suffix = value.substring(prefix.length());
            if (suffix.length() > 0) {
                try {
                    index = Long.parseLong(suffix);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return index;
    }

    /**
     * Makes the view's "subentryentity" grid mirror the source rows, matched on sourcefieldtag.
     * Rows missing from the source are dropped, matching rows get the mapping columns copied, and
     * new source rows are appended with the source primary key as their id. Each row's label is
     * then replaced by the form's display name when one is found.
     */
    @Override
    public void setSubEntryEntity(DynamicObjectCollection srcSubEntryEntityDys, IFormView view) {
        // An empty source clears the grid, and no metadata lookup is done.
        if (srcSubEntryEntityDys.isEmpty()) {
            view.getModel().deleteEntryData("subentryentity");
            return;
        }
        // If two source rows share a tag, the first one wins.
        Map<String, DynamicObject> srcSubEntryEntityDyMap =
                srcSubEntryEntityDys.stream().collect(Collectors.toMap(dy -> dy.getString("sourcefieldtag"), dy -> dy,
                        (v1, v2) -> v1));
        DynamicObjectCollection tagSubEntryEntityDys = view.getModel().getEntryEntity("subentryentity");
        Set<String> tagSourceFieldSet = new HashSet<>(tagSubEntryEntityDys.size());
        DynamicObject mainEntity = view.getModel().getDataEntity();
        String sourceNumber = null;
        // The label lookup uses the personnelbusinessbill number when the page entity has that
        // property. Otherwise it uses the "personnelbusinessbillnumber" custom show parameter.
        if (mainEntity.getDataEntityType().getProperties().containsKey("personnelbusinessbill")) {
            DynamicObject personnelBusinessBill = mainEntity.getDynamicObject("personnelbusinessbill");
            sourceNumber = personnelBusinessBill != null ? personnelBusinessBill.getString("number") : null;
        }
        if (StringUtils.isBlank(sourceNumber) && view.getFormShowParameter() != null) {
            sourceNumber = (String) view.getFormShowParameter().getCustomParam("personnelbusinessbillnumber");
        }
        Map<String, String> displayNameMap = buildFieldDisplayNameMap(sourceNumber);
        // The loop runs backwards so that removing row i does not shift rows not yet visited.
        for (int i = tagSubEntryEntityDys.size() - 1; i >= 0; i--) {
            DynamicObject tagSubEntryEntityDy = tagSubEntryEntityDys.get(i);
            String tagSourceField = tagSubEntryEntityDy.getString("sourcefieldtag");
            if (!srcSubEntryEntityDyMap.containsKey(tagSourceField)) {
                tagSubEntryEntityDys.remove(i);
            } else {
                tagSourceFieldSet.add(tagSourceField);
                DynamicObject srcSubEntryEntityDy = srcSubEntryEntityDyMap.get(tagSourceField);
                copyBillField(srcSubEntryEntityDy, tagSubEntryEntityDy);
                String displayName = displayNameMap.get(tagSourceField);
                // A label is only overwritten when the control tree gives a non-empty display
                // name; otherwise the copied sourcefield stays.
                if (HRStringUtils.isNotEmpty(displayName)) {
                    tagSubEntryEntityDy.set("sourcefield", displayName);
                }
            }
        }
        // Only source rows whose tag was not matched above are added, in source order, after the
        // kept rows.
        srcSubEntryEntityDys.stream()
                .filter(srcSubEntryEntityDy -> !tagSourceFieldSet.contains(srcSubEntryEntityDy.getString("sourcefieldtag")))
                .forEach(srcSubEntryEntityDy -> {
            DynamicObject tagSubEntryEntityDy = tagSubEntryEntityDys.addNew();
            copyBillField(srcSubEntryEntityDy, tagSubEntryEntityDy);
            String fieldKey = tagSubEntryEntityDy.getString("sourcefieldtag");
            String displayName = displayNameMap.get(fieldKey);
            if (HRStringUtils.isNotEmpty(displayName)) {
                tagSubEntryEntityDy.set("sourcefield", displayName);
            }
            // The new row takes the source row's primary key, so it keeps the source's identity
            // rather than a fresh one.
            tagSubEntryEntityDy.set("id", srcSubEntryEntityDy.getPkValue());
        });
    }


    /**
     * Same sync as setSubEntryEntity, for the "subentryentity_c" grid and its "_c" columns,
     * including sourceentrykey_c.
     */
    @Override
    public void setSubEntryEntityC(DynamicObjectCollection srcSubEntryEntityDys, IFormView view) {
        if (srcSubEntryEntityDys.isEmpty()) {
            view.getModel().deleteEntryData("subentryentity_c");
            return;
        }
        Map<String, DynamicObject> srcSubEntryEntityDyMap = srcSubEntryEntityDys.stream()
                .collect(Collectors.toMap(dy -> dy.getString("sourcefieldtag_c"), dy -> dy, (v1, v2) -> v1));
        DynamicObjectCollection tagSubEntryEntityDys = view.getModel().getEntryEntity("subentryentity_c");
        Set<String> tagSourceFieldSet = new HashSet<>(tagSubEntryEntityDys.size());
        String sourceNumber = null;
        DynamicObject mainEntity = view.getModel().getDataEntity();
        // The source entity number comes from the currently selected entryentity_c row. The index
        // check covers -1 (no selection) and an index past the end; if the number is still blank,
        // the "sourceentity_c_number" show parameter is used.
        if (mainEntity.getDataEntityType().getProperties().containsKey("entryentity_c")) {
            DynamicObjectCollection entryEntityC = mainEntity.getDynamicObjectCollection("entryentity_c");
            int currentRow = view.getModel().getEntryCurrentRowIndex("entryentity_c");
            if (currentRow >= 0 && entryEntityC != null && currentRow < entryEntityC.size()) {
                sourceNumber = entryEntityC.get(currentRow).getString("sourceentity_c.number");
            }
        }
        if (StringUtils.isBlank(sourceNumber) && view.getFormShowParameter() != null) {
            sourceNumber = (String) view.getFormShowParameter().getCustomParam("sourceentity_c_number");
        }
        Map<String, String> displayNameMap = buildFieldDisplayNameMap(sourceNumber);
        for (int i = tagSubEntryEntityDys.size() - 1; i >= 0; i--) {
            DynamicObject tagSubEntryEntityDy = tagSubEntryEntityDys.get(i);
            String tagSourceField = tagSubEntryEntityDy.getString("sourcefieldtag_c");
            if (!srcSubEntryEntityDyMap.containsKey(tagSourceField)) {
                tagSubEntryEntityDys.remove(i);
            } else {
                tagSourceFieldSet.add(tagSourceField);
                DynamicObject srcSubEntryEntityDy = srcSubEntryEntityDyMap.get(tagSourceField);
                copyCandidateField(srcSubEntryEntityDy, tagSubEntryEntityDy);
                String displayName = displayNameMap.get(tagSourceField);
                if (HRStringUtils.isNotEmpty(displayName)) {
                    tagSubEntryEntityDy.set("sourcefield_c", displayName);
                }
            }
        }
        srcSubEntryEntityDys.stream()
                .filter(srcSubEntryEntityDy -> !tagSourceFieldSet.contains(
                        srcSubEntryEntityDy.getString("sourcefieldtag_c"))).forEach(srcSubEntryEntityDy -> {
                    DynamicObject tagSubEntryEntityDy = tagSubEntryEntityDys.addNew();
                    copyCandidateField(srcSubEntryEntityDy, tagSubEntryEntityDy);
                    String fieldKey = tagSubEntryEntityDy.getString("sourcefieldtag_c");
                    String displayName = displayNameMap.get(fieldKey);
                    if (HRStringUtils.isNotEmpty(displayName)) {
                        tagSubEntryEntityDy.set("sourcefield_c", displayName);
                    }
                    tagSubEntryEntityDy.set("id", srcSubEntryEntityDy.getPkValue());
                });
    }

    /**
     * Maps the given number to its source entity number with MetaUtils, then returns that entity's
     * metadata.
     */
    @Override
    public MainEntityType getEntityNameByExtEntityName(String number) {
        return MetadataServiceHelper.getDataEntityType(MetaUtils.getSourceEntityNum(number));
    }

    /**
     * Resolves the target entity of an entry row and refreshes its hpfs_personfield catalogue
     * while holding a per-entity distributed lock.
     */
    @Override
    public void insertOrUpdatePersonfields(DynamicObject entryentityDy) {
        DataEntityPropertyCollection properties = entryentityDy.getDynamicObjectType().getProperties();
        String targetEntity;
        // Rows of the "_c" entry have targetentity_c; the reference's id is tried first, then the
        // raw property value.
        if (properties.containsKey("targetentity_c")) {
            targetEntity = entryentityDy.getString("targetentity_c.id");
            if (StringUtils.isEmpty(targetEntity)) {
                targetEntity = entryentityDy.getString("targetentity_c");
            }
        } else {
            targetEntity = entryentityDy.getString("targetentity.id");
            if (StringUtils.isEmpty(targetEntity)) {
                targetEntity = entryentityDy.getString("targetentity");
            }
        }
        // Only a null value stops here; an empty string still goes on to lock and refresh.
        if (targetEntity == null) {
            LOG.warn("FileMapManagerService.insertOrUpdatePersonfields targetentity is empty");
            return;
        }
        String dlockKey = String.join("_", LOCK_PREFIX, targetEntity);
        try (DLock dLock = DLock.create(dlockKey)) {
            // If the lock is not gained in time, the refresh is skipped with a warning and not
            // retried. Later sub-entry lookups then see the catalogue as it was;
            // try-with-resources releases the lock either way.
            if (dLock.tryLock(LOCK_TIME_OUT)) {
                updatePersonFields(targetEntity);
            } else {
                LOG.warn("insertOrUpdatePersonfields#hpfspersonfields tryLock overTime,dlockKey:{}", dlockKey);
            }
        }
    }

    /**
     * 更新字段定义信息
     *
     * @param targetEntityNumber 目标实体
     */
    private void updatePersonFields(String targetEntityNumber) {
        // 实体元数据
        MainEntityType targetDataEntityType = MetadataServiceHelper.getDataEntityType(targetEntityNumber);
        // 全部字段
        Map<String, IDataEntityProperty> allFields = targetDataEntityType.getAllFields();
        // 附件面板
        Map<String, String> attachmentPanelKeyNameMap = AttachmentUtils.getAttachmentPanelKeyNameMapByFormId(
                targetEntityNumber);
        // The primary key is added so that "id" always gets a catalogue row that mappings can
        // target. The field map is changed in place, not copied.
        boolean hasId = targetDataEntityType.getProperties().containsKey("id");
        if (hasId) {
            allFields.put("id", targetDataEntityType.getProperties().get("id"));
        }
        // 获取数据库字段配置
        DynamicObject[] personFieldsDyArrays = this.getPersonFields(targetEntityNumber);
        // The array is copied into a mutable list because rows are removed from it and new rows
        // appended.
        List<DynamicObject> personFieldDys = new ArrayList<>(Arrays.asList(personFieldsDyArrays));
        // 获取系统预设字段
        Set<String> sysPreFieldNumbers = personFieldDys.stream()
                .filter(personField -> personField.getBoolean("issyspreset"))
                .map(personField -> personField.getString("number"))
                .collect(Collectors.toSet());
        // 需要删除的字段
        Set<DynamicObject> deletePersonFieldDys = new HashSet<>(16);
        // Existing rows are split into preset and non-preset maps, keyed by field number, for the
        // matching below.
        Map<String, DynamicObject> sysPrePersonFieldMap = new HashMap<>(sysPreFieldNumbers.size());
        Map<String, DynamicObject> notSysPrePersonFieldMap = new HashMap<>(
                personFieldDys.size() - sysPreFieldNumbers.size());
        // 遍历数据库存量数据
        for (int i = personFieldDys.size() - 1; i >= 0; i--) {
            DynamicObject personFieldDy = personFieldDys.get(i);
            String personFieldNumber = personFieldDy.getString("number");
            // Removal by object is used, and the backward loop keeps the unvisited indices stable.
            if (!allFields.containsKey(personFieldNumber) && !attachmentPanelKeyNameMap.containsKey(personFieldNumber)) {
                deletePersonFieldDys.add(personFieldDy);
                personFieldDys.remove(personFieldDy);
            } else {
                boolean isSysPreSet = personFieldDy.getBoolean("issyspreset");
                if (isSysPreSet) {
                    sysPrePersonFieldMap.put(personFieldNumber, personFieldDy);
                } else {
                    if (sysPreFieldNumbers.contains(personFieldNumber)) {
                        deletePersonFieldDys.add(personFieldDy);
                        personFieldDys.remove(personFieldDy);
                    } else {
                        notSysPrePersonFieldMap.put(personFieldNumber, personFieldDy);
                    }
                }
            }
        }
        // 字段定义实体元数据
        MainEntityType personFieldDataEntityType = MetadataServiceHelper.getDataEntityType("hpfs_personfield");
        // 遍历元数据获取最新字段
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            String personField = entry.getKey();
            // 获取存量匹配字段
            DynamicObject personFieldDy = sysPrePersonFieldMap.containsKey(personField) ?
                    sysPrePersonFieldMap.get(personField) :
                    notSysPrePersonFieldMap.get(personField);
            if (Objects.isNull(personFieldDy)) {
                // Fields without a catalogue row get a fresh hpfs_personfield object, which is
                // added to the save list.
                personFieldDy = new DynamicObject(personFieldDataEntityType);
                personFieldDys.add(personFieldDy);
            }
            IDataEntityProperty dataEntityProperty = entry.getValue();
            personFieldDy.set("number", personField);
            // A property with no display name, such as the added id, is named with LocaleString
            // "id".
            personFieldDy.set("name",
                    dataEntityProperty.getDisplayName() == null ? new LocaleString("id") :
                            dataEntityProperty.getDisplayName());

            // 字段类型解析
            String fieldTypeByClassName = dataEntityProperty.getClass().getName();
            // The property's implementation class is mapped to a field type; an unknown class
            // gives an empty type and a warning rather than a failure.
            FieldTypeEnum fieldTypeEnum = FieldTypeEnum.getFieldTypeByClassName(fieldTypeByClassName);
            String fieldType;
            if (Objects.isNull(fieldTypeEnum)) {
                LOG.warn("Failed to match field type definition for class: {}", fieldTypeByClassName);
                fieldType = "";
            } else {
                fieldType = fieldTypeEnum.getName();
            }
            IDataEntityType parent = dataEntityProperty.getParent();
            // Entry-level fields record their entry key; header fields leave entrykey as it was.
            if (parent instanceof EntryType) {
                personFieldDy.set("entrykey", parent.getName());
            }
            personFieldDy.set("fieldtype", fieldType);
            personFieldDy.set("targetentity", targetEntityNumber);
        }
        // 遍历附件面板字段
        for (Map.Entry<String, String> attachmentPanelKeyNameEntry : attachmentPanelKeyNameMap.entrySet()) {
            String attachmentPanelKey = attachmentPanelKeyNameEntry.getKey();
            DynamicObject personFieldDy = sysPrePersonFieldMap.containsKey(attachmentPanelKey) ?
                    sysPrePersonFieldMap.get(attachmentPanelKey) : notSysPrePersonFieldMap.get(attachmentPanelKey);
            // 数据库中没有找到对应的字段数据，新建数据容器，并设置相关属性
            if (Objects.isNull(personFieldDy)) {
                personFieldDy = new DynamicObject(personFieldDataEntityType);
                personFieldDys.add(personFieldDy);
            }
            personFieldDy.set("number", attachmentPanelKey);
            personFieldDy.set("name", attachmentPanelKeyNameEntry.getValue());
            // The stored type is the localized ATTACHMENTPANEL text, not the getName() value used
            // for fields.
            personFieldDy.set("fieldtype", FieldTypeEnum.ATTACHMENTPANEL.getMultiLangEnumBridge().loadKDString());
            personFieldDy.set("targetentity", targetEntityNumber);
        }
        // 删除没有用的字段定义
        if (!deletePersonFieldDys.isEmpty()) {
            List<Long> deletePersonFieldIds = deletePersonFieldDys.stream()
                    .map(personFieldDy -> personFieldDy.getLong("id")).collect(Collectors.toList());
            LOG.info("deletePersonFieldIds ids:{}", deletePersonFieldIds);
            HRBaseServiceHelper personInfoServiceHelper = new HRBaseServiceHelper("hpfs_personfield");
            personInfoServiceHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", deletePersonFieldIds)});
        }
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        // 更新/新增字段信息
        OperationResult saveOperationResult = OperationServiceHelper.executeOperate("save", "hpfs_personfield",
                personFieldDys.toArray(new DynamicObject[0]), operateOption);
        // A failed save is only logged; callers continue and may find missing target fields in
        // later lookups.
        if (!saveOperationResult.isSuccess()) {
            LOG.warn("####FieldRelationEdit.realTimeUpdatePersonFields saveOperationResultMessage:{}",
                    saveOperationResult.getMessage());
        }
    }

    /**
     * Simpler catalogue refresh for a "_c" entry row. It takes no lock, deletes nothing, skips
     * attachment panels and entry keys, and matches existing rows on number only, the first wins
     * on duplicates. A failed save is logged as an error.
     */
    @Override
    public void insertOrUpdatePersonFieldsOfC(DynamicObject entryEntityDy) {
        String targetEntity = entryEntityDy.getString("targetentity_c.id");
        if (StringUtils.isEmpty(targetEntity)) {
            targetEntity = entryEntityDy.getString("targetentity_c");
        }
        MainEntityType targetDataEntityType = MetadataServiceHelper.getDataEntityType(targetEntity);
        Map<String, IDataEntityProperty> allFields = targetDataEntityType.getAllFields();
        boolean hasId = targetDataEntityType.getProperties().containsKey("id");
        if (hasId) {
            allFields.put("id", targetDataEntityType.getProperties().get("id"));
        }
        DynamicObject[] personFieldsDys = this.getPersonFields(targetEntity);
        List<DynamicObject> personFieldDyList = new ArrayList<>(Arrays.asList(personFieldsDys));
        Map<String, DynamicObject> numberPersonFieldDyMap = Arrays.stream(personFieldsDys)
                .collect(Collectors.toMap(data -> data.getString("number"), data -> data, (o1, o2) -> o1));
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            String key = entry.getKey();
            DynamicObject personFieldDy = numberPersonFieldDyMap.get(key);
            if (Objects.isNull(personFieldDy)) {
                personFieldDy = new DynamicObject(MetadataServiceHelper.getDataEntityType("hpfs_personfield"));
                personFieldDyList.add(personFieldDy);
            }
            IDataEntityProperty value = entry.getValue();
            personFieldDy.set("number", key);
            personFieldDy.set("name", value.getDisplayName() == null ? new LocaleString("id") : value.getDisplayName());
            // Same class-to-type mapping as updatePersonFields, but an unknown class gives an
            // empty type with no warning.
            FieldTypeEnum fieldTypeEnum = FieldTypeEnum.getFieldTypeByClassName(value.getClass().getName());
            String fieldType;
            if (Objects.isNull(fieldTypeEnum)) {
                fieldType = "";
            } else {
                fieldType = fieldTypeEnum.getName();
            }
            personFieldDy.set("fieldtype", fieldType);
            personFieldDy.set("targetentity", targetEntity);
        }
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "hpfs_personfield",
                personFieldDyList.toArray(new DynamicObject[0]), operateOption);
        if (!operationResult.isSuccess()) {
            LOG.error("####FieldRelationEdit.insertOrUpdatePersonFieldsOfC:{}", operationResult.getMessage());
        }
    }

    /**
     * An empty entity number never skips; otherwise the config is looked up again on every call.
     */
    @Override
    public boolean isSkipWrapWritePersonInfoValid(String entityNumber) {
        if (HRStringUtils.isEmpty(entityNumber)) {
            return false;
        }
        return getSkipWrapWritePersonInfoValidEntities().contains(entityNumber);
    }

    /**
     * Returns a new set that always contains "hrpi_employee" plus the entities configured under
     * SKIP_ENTITY_CONFIG_KEY; with no config row, only the default is returned.
     */
    @Override
    public Set<String> getSkipWrapWritePersonInfoValidEntities() {
        Set<String> skipEntities = new HashSet<>();
        skipEntities.add("hrpi_employee");
        DynamicObject config = DevParamConfigRepository.queryConfigByBusinessKey(SKIP_ENTITY_CONFIG_KEY);
        if (config != null) {
            String businessValue = config.getString("businessvalue");
            if (HRStringUtils.isNotEmpty(businessValue)) {
                // The value is split on commas, trimmed, and blanks are dropped. Example: "a,
                // b,,c" adds a, b and c.
                for (String num : businessValue.split(",")) {
                    String trimmed = num.trim();
                    if (HRStringUtils.isNotEmpty(trimmed)) {
                        skipEntities.add(trimmed);
                    }
                }
            }
        }
        return skipEntities;
    }

    /**
     * Collects blacklisted field keys for the entity and every ancestor in its inherit path, and
     * caches the result in the page cache under "blackListField" as JSON.
     */
    @Override
    public Set<String> getAllBlackListFields(MainEntityType dataEntityType, IPageCache pageCache) {
        //缓存中取出黑名单数据
        String blackListFieldStr = pageCache.get("blackListField");
        // An empty result is cached as "[]", which is not empty, so the lookup runs once per page.
        if (HRStringUtils.isNotEmpty(blackListFieldStr)) {
            return SerializationUtils.fromJsonString(blackListFieldStr, Set.class);
        }
        // The inherit path holds comma-separated ids of ancestor form metadata; their numbers are
        // read from bos_formmeta.
        String inheritPath = dataEntityType.getInheritPath();
        String[] inheritPathArr = inheritPath.split(",");
        HRBaseServiceHelper formMetaServiceHelper = new HRBaseServiceHelper("bos_formmeta");
        DynamicObject[] parentMetas = formMetaServiceHelper.queryOriginalArray("number,id",
                new QFilter[]{new QFilter("id", "in", inheritPathArr)});
        // Each ancestor number plus KEY_SUFFIX becomes a business key; the entity's own key is
        // added next.
        List<String> parentEntityNumbers = Arrays.stream(parentMetas)
                .map(parentMeta -> parentMeta.getString("number").concat(KEY_SUFFIX)).collect(Collectors.toList());
        //自己本身的单据元数据
        parentEntityNumbers.add(dataEntityType.getName().concat(KEY_SUFFIX));
        //批量查询配置
        DynamicObject[] configs = DevParamConfigRepository.listDevParamConfig(
                "businesskey, largebusinessvalue_tag", new QFilter("businesskey", "in", parentEntityNumbers));
        //拼接黑名单
        Set<String> blackListFieldSet = new HashSet<>(128);
        for (DynamicObject config : configs) {
            String largeBusinessValue = config.getString("largebusinessvalue_tag");
            // Fields in largebusinessvalue_tag are separated by semicolons; values from all
            // matching keys are merged into one set.
            String[] split = largeBusinessValue.split(";");
            if (split.length == 0) {
                continue;
            }
            blackListFieldSet.addAll(Arrays.asList(split));
        }
        //放入缓存中
        pageCache.put("blackListField", SerializationUtils.toJsonString(blackListFieldSet));
        return blackListFieldSet;
    }

    /**
     * Merges VOs into the "entryentity_c" rows of one record. Rows are keyed by append(source
     * entry, target id), and a VO key uses the source entry number, or "n_extinfo_fields" when
     * that is empty.
     */
    private void addOrUpdateEntryEntityForHcf(DynamicObject dy, List<FileMapManagerVO> fileMapManagerList) {
        Map<String, DynamicObject> entityobjectMap = getEntityobjectMap(fileMapManagerList);
        DynamicObjectCollection entryCol = dy.getDynamicObjectCollection("entryentity_c");
        if (entryCol == null) {
            entryCol = new DynamicObjectCollection();
        }
        // When existing rows share a key, the last one wins.
        Map<String, DynamicObject> entryNumberMap = entryCol.stream().collect(Collectors.toMap(
                entry -> append(entry.getString("sourceentry_c"),
                        entry.getString("targetentity_c.id")), entry -> entry, (entry1, entry2) -> entry2));
        // New rows continue numbering after the last existing row's seq.
        int seq = initSeq(entryCol);
        for (FileMapManagerVO fileMapManagerVO : fileMapManagerList) {
            String sourceEntryNumber = fileMapManagerVO.getSourceEntryNumber();
            String key;
            if (HRStringUtils.isEmpty(sourceEntryNumber)) {
                key = append("n_extinfo_fields", fileMapManagerVO.getTargetEntity());
            } else {
                key = append(fileMapManagerVO.getSourceEntryNumber(), fileMapManagerVO.getTargetEntity());
            }
            DynamicObject entryDy = entryNumberMap.get(key);
            if (entryDy == null) {
                entryDy = entryCol.addNew();
                // The target reference is looked up by entity id; an id missing from
                // bos_entityobject sets null, and the later refresh then stops on the missing
                // target.
                entryDy.set("targetentity_c", entityobjectMap.get(fileMapManagerVO.getTargetEntity()));
                entryDy.set(SEQ, seq++);
                entryDy.set("srcentryissyspreset_c", "0");
                // A VO without a source entry goes to the "n_extinfo_fields" entry, labelled with
                // the localized "other field group" text.
                if (HRStringUtils.isEmpty(sourceEntryNumber)) {
                    entryDy.set("sourceentry_c",
                            "n_extinfo_fields");
                    entryDy.set("billinfogroup_c",
                            ResManager.loadKDString("其他字段分组", "FileMapManagerService_0", "hr-hpfs-business"));
                } else {
                    entryDy.set("sourceentry_c", fileMapManagerVO.getSourceEntryNumber());
                }
                entryDy.set("sourceentity_c", sourceEntryNumber);
            }
            // The catalogue is refreshed before the sub-entries are merged, because the merge
            // looks up target fields in hpfs_personfield by number.
            insertOrUpdatePersonfields(entryDy);
            addOrUpdateSubEntryEntityForHcf(entryDy, fileMapManagerVO.getFileMapVOList());
        }
    }

    /**
     * Loads the bos_entityobject rows for the distinct target entities of the VOs, keyed by id
     * string.
     */
    private Map<String, DynamicObject> getEntityobjectMap(List<FileMapManagerVO> fileMapManagerList) {
        List<String> targetEntityNumbers = fileMapManagerList.stream().map(fileMapManagerVO -> fileMapManagerVO.getTargetEntity()).distinct().collect(Collectors.toList());
        DynamicObject[] entityobjects = RepositoryUtils.queryDynamicObjects("bos_entityobject", null, new QFilter("id", "in", targetEntityNumbers));
        return Arrays.stream(entityobjects).collect(Collectors.toMap(entity -> entity.getString("id"), Function.identity()));
    }

    /**
     * Plain-entry version of the hcf merge. Rows are keyed by append(sourceentry, target id), and
     * a new row's sourceentity is the record's personnelbusinessbill.
     */
    private void addOrUpdateEntryEntity(DynamicObject dy, List<FileMapManagerVO> fileMapManagerList) {
        Map<String, DynamicObject> entityobjectMap = getEntityobjectMap(fileMapManagerList);
        DynamicObjectCollection entryCol = dy.getDynamicObjectCollection("entryentity");
        // When existing rows share a key, the last one wins.
        Map<String, DynamicObject> entryNumberMap = entryCol.stream().collect(Collectors.toMap(
                entry -> append(entry.getString("sourceentry"), entry.getString("targetentity.id")),
                entry -> entry, (entry1, entry2) -> entry2));
        int seq = initSeq(entryCol);
        for (FileMapManagerVO fileMapManagerVO : fileMapManagerList) {
            String sourceEntryNumber = fileMapManagerVO.getSourceEntryNumber();
            String key;
            if (HRStringUtils.isEmpty(sourceEntryNumber)) {
                key = append("n_extinfo_fields", fileMapManagerVO.getTargetEntity());
            } else {
                key = append(fileMapManagerVO.getSourceEntryNumber(), fileMapManagerVO.getTargetEntity());
            }
            DynamicObject entryDy = entryNumberMap.get(key);
            if (entryDy == null) {
                entryDy = entryCol.addNew();
                entryDy.set("targetentity", entityobjectMap.get(fileMapManagerVO.getTargetEntity()));
                entryDy.set(SEQ, seq++);
                entryDy.set("srcentryissyspreset", "0");
                if (HRStringUtils.isEmpty(sourceEntryNumber)) {
                    entryDy.set("sourceentry", "n_extinfo_fields");
                    entryDy.set("billinfogroup", ResManager.loadKDString("其他字段分组", "FileMapManagerService_0",
                            "hr-hpfs-business"));
                } else {
                    entryDy.set("sourceentry", fileMapManagerVO.getSourceEntryNumber());
                }
                // New rows point back at the record's business bill as their source entity.
                entryDy.set("sourceentity", dy.getDynamicObject("personnelbusinessbill"));
            }
            // Refreshing first lets addOrUpdateSubEntryEntity find target fields just added to the
            // catalogue.
            insertOrUpdatePersonfields(entryDy);
            addOrUpdateSubEntryEntity(entryDy, fileMapManagerVO.getFileMapVOList());
        }
    }

    /**
     * Applies FileMapVO items to "subentryentity_c" of one entry, keyed by
     * "sourceTag;targetNumber". A "del" item removes a matching row, other items add missing rows,
     * and an existing row is left unchanged when the item is not "del".
     */
    private void addOrUpdateSubEntryEntityForHcf(DynamicObject entryDy, List<FileMapVO> fileMapVOList) {
        String targetEntity = entryDy.getString("targetentity_c.id");
        if (StringUtils.isEmpty(targetEntity)) {
            targetEntity = entryDy.getString("targetentity_c");
        }
        // Needs both a target and a source entity; either missing ends the merge with a warning
        // and no changes.
        if (targetEntity == null) {
            LOG.warn("FileMapManagerService.addOrUpdateSubEntryEntityForHcf targetentity is empty");
            return;
        }
        String sourceNumber = entryDy.getString("sourceentity_c.number");
        if (StringUtils.isEmpty(sourceNumber)) {
            sourceNumber = entryDy.getString("sourceentity_c");
        }
        if (sourceNumber == null) {
            LOG.warn("FileMapManagerService.addOrUpdateSubEntryEntityForHcf sourceNumber is empty");
            return;
        }
        QFilter filter = new QFilter("targetentity", "=", targetEntity);
        DynamicObject[] personfields = RepositoryUtils.queryDynamicObjects("hpfs_personfield", "id, number",
                filter.toArray());
        // Catalogue rows of the target, keyed by field number; the last one wins on duplicates.
        Map<String, DynamicObject> personfieldMap = Arrays.stream(personfields)
                .collect(Collectors.toMap(field -> field.getString("number"), Function.identity(), (oldV, newV) -> newV));
        DynamicObjectCollection subEntryCol = entryDy.getDynamicObjectCollection("subentryentity_c");
        // Existing rows must have distinct keys, because toMap without a merge function throws
        // IllegalStateException on a duplicate.
        Map<String, DynamicObject> subEntryColMap = subEntryCol.stream().collect(Collectors.toMap(
                subEntry -> subEntry.getString("sourcefieldtag_c") + ";" + subEntry.getString(
                        "targetfieldnew_c.number"), Function.identity()));
        int seq = initSeq(subEntryCol);
        Map<String, String> displayNameMap = buildFieldDisplayNameMap(sourceNumber);
        for (FileMapVO fileMap : fileMapVOList) {
            // Example: source "a" and target "b" give key "a;b".
            String fileKey = fileMap.getSourceField() + ";" + fileMap.getTargetField();
            if (subEntryColMap.containsKey(fileKey)) {
                if ("del".equals(fileMap.getOperateType())) {
                    subEntryColMap.remove(fileKey);
                    // The row is removed from the collection by recomputing each row's key and
                    // comparing it with the item's key.
                    subEntryCol.removeIf(subEntry -> {
                        String key = subEntry.getString("sourcefieldtag_c") + ";" + subEntry.getString(
                                "targetfieldnew_c.number");
                        return HRStringUtils.equals(fileKey, key);
                    });
                }
            } else if ("del".equals(fileMap.getOperateType())) {
                continue;
            } else {
                DynamicObject fieldDy = personfieldMap.get(fileMap.getTargetField());
                // An item whose target field is not in the catalogue is logged and skipped, so no
                // row points at nothing.
                if (fieldDy == null) {
                    LOG.warn("data ex:{}", fileMap);
                } else {
                    DynamicObject subEntryDy = subEntryCol.addNew();
                    subEntryDy.set("sourcefieldtag_c", fileMap.getSourceField());
                    String displayName = displayNameMap.get(fileMap.getSourceField());
                    if (HRStringUtils.isNotEmpty(displayName)) {
                        subEntryDy.set("sourcefield_c", displayName);
                    }
                    subEntryDy.set("targetfieldnew_c", fieldDy);
                    // Both the reference and its id column are set.
                    subEntryDy.set("targetfieldnew_c_id", fieldDy.get("id"));
                    subEntryDy.set("loadpersoninfo_c", fileMap.isLoadpersoninfo());
                    subEntryDy.set("writepersoninfo_c", fileMap.isWritepersoninfo());
                    // New rows are never the primary-key mapping and are always editable.
                    subEntryDy.set("ispkid_c", "0");
                    subEntryDy.set("isedit_c", true);
                    subEntryDy.set(SEQ, seq++);
                }
            }
        }
    }

    /**
     * Plain-sub-entry version of the hcf merge. It sets no display label; like the hcf merge it
     * skips an item whose target field is missing from the catalogue.
     */
    private void addOrUpdateSubEntryEntity(DynamicObject entryDy, List<FileMapVO> fileMapVOList) {
        String targetEntity = entryDy.getString("targetentity.id");
        if (StringUtils.isEmpty(targetEntity)) {
            targetEntity = entryDy.getString("targetentity");
        }
        if (targetEntity == null) {
            LOG.warn("FileMapManagerService.addOrUpdateSubEntryEntity targetentity is empty");
            return;
        }
        QFilter filter = new QFilter("targetentity", "=", targetEntity);
        DynamicObject[] personfields = RepositoryUtils.queryDynamicObjects("hpfs_personfield", "id, number",
                filter.toArray());
        Map<String, DynamicObject> personfieldMap = Arrays.stream(personfields)
                .collect(Collectors.toMap(field -> field.getString("number"), Function.identity(), (oldV, newV) -> newV));
        DynamicObjectCollection subEntryCol = entryDy.getDynamicObjectCollection("subentryentity");
        Map<String, DynamicObject> subEntryColMap = subEntryCol.stream().collect(Collectors.toMap(
                subEntry -> subEntry.getString("sourcefieldtag") + ";" + subEntry.getString(
                        "targetfieldnew.number"), Function.identity()));
        int seq = initSeq(subEntryCol);
        for (FileMapVO fileMap : fileMapVOList) {
            String fileKey = fileMap.getSourceField() + ";" + fileMap.getTargetField();
            if (subEntryColMap.containsKey(fileKey)) {
                if ("del".equals(fileMap.getOperateType())) {
                    subEntryColMap.remove(fileKey);
                    subEntryCol.removeIf(subEntry -> {
                        String key = subEntry.getString("sourcefieldtag") + ";" + subEntry.getString(
                                "targetfieldnew.number");
                        return HRStringUtils.equals(fileKey, key);
                    });
                }
            } else if ("del".equals(fileMap.getOperateType())) {
                continue;
            } else if (!personfieldMap.containsKey(fileMap.getTargetField())) {
                LOG.warn("data ex:{}", fileMap);
            } else {
                DynamicObject subEntryDy = subEntryCol.addNew();
                subEntryDy.set("sourcefieldtag", fileMap.getSourceField());
                subEntryDy.set("targetfieldnew", personfieldMap.get(fileMap.getTargetField()));
                // The id column is set only when the target field was found.
                if (personfieldMap.containsKey(fileMap.getTargetField())) {
                    subEntryDy.set("targetfieldnew_id", personfieldMap.get(fileMap.getTargetField()).get("id"));
                }
                subEntryDy.set("loadpersoninfo", fileMap.isLoadpersoninfo());
                subEntryDy.set("writepersoninfo", fileMap.isWritepersoninfo());
                subEntryDy.set("ispkid", "0");
                subEntryDy.set("isedit", true);
                subEntryDy.set(SEQ, seq++);
            }
        }
    }

    /**
     * Maps each field control key of the form to its localized display name. A null or empty
     * number, or a form without a root control, gives an empty map.
     */
    public static Map<String, String> buildFieldDisplayNameMap(String entityId) {
        Map<String, String> displayMap = new HashMap<>();
        if (StringUtils.isEmpty(entityId)) {
            return displayMap;
        }
        FormRoot root = FormMetadataCache.getRootControl(entityId);
        if (root == null) {
            return displayMap;
        }
        // The list works as a queue: containers append their children, and the loop bound is read
        // again each pass, so nested controls are visited breadth first.
        List<Control> queue = new ArrayList<>(root.getItems());
        for (int i = 0; i < queue.size(); i++) {
            Control item = queue.get(i);
            if (item instanceof Container) {
                queue.addAll(((Container) item).getItems());
            } else if (item instanceof FieldEdit) {
                String key = item.getKey();
                if (key != null && ((FieldEdit) item).getDisplayName() != null) {
                    // A key found twice keeps the later control's name.
                    displayMap.put(key, ((FieldEdit) item).getDisplayName().getLocaleValue());
                }
            }
        }
        return displayMap;
    }

    /**
     * Next sequence number: the last row's seq plus one, or 1 for an empty collection or a
     * non-Integer seq. Example: last seq 5 gives 6; the last row is assumed to hold the highest
     * value.
     */
    private int initSeq(DynamicObjectCollection col) {
        int seq = 1;
        if (col.size() > 0) {
            Object seqObj = col.get(col.size() - 1).get(SEQ);
            if (seqObj instanceof Integer) {
                seq = (Integer) seqObj + 1;
            }
        }
        return seq;
    }

    /**
     * Mapping records whose personnelbusinessbill is one of the given source entities.
     */
    private DynamicObject[] getFileMapDys(List<String> sourceEntitys) {
        return ChgMappingRepository.getInstance()
                .loadDynamicObjectArray(new QFilter("personnelbusinessbill", "in", sourceEntitys).toArray());
    }

    /**
     * Every hpfs_personfield row stored for the target entity, fully loaded so it can be changed
     * and saved.
     */
    private DynamicObject[] getPersonFields(String targetEntity) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hpfs_personfield");
        QFilter qFilter = new QFilter("targetentity", "=", targetEntity);
        return helper.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * Builds a key by ending every argument with ";" and writing null or empty as nothing.
     * Example: ("a", null) gives "a;;", and the missing part still keeps its place.
     */
    private String append(String... args) {
        StringBuilder sb = new StringBuilder();
        for (String arg : args) {
            sb.append(HRStringUtils.isEmpty(arg) ? "" : arg).append(";");
        }
        return sb.toString();
    }

    /**
     * Copies the seven mapping columns of a bill sub-entry row; id and seq are not copied, so the
     * target row keeps its own.
     */
    private void copyBillField(DynamicObject srcSubEntryEntityDy, DynamicObject tagSubEntryEntityDy) {
        tagSubEntryEntityDy.set("sourcefield", srcSubEntryEntityDy.get("sourcefield"));
        tagSubEntryEntityDy.set("sourcefieldtag", srcSubEntryEntityDy.get("sourcefieldtag"));
        tagSubEntryEntityDy.set("targetfieldnew", srcSubEntryEntityDy.get("targetfieldnew"));
        tagSubEntryEntityDy.set("loadpersoninfo", srcSubEntryEntityDy.get("loadpersoninfo"));
        tagSubEntryEntityDy.set("writepersoninfo", srcSubEntryEntityDy.get("writepersoninfo"));
        tagSubEntryEntityDy.set("ispkid", srcSubEntryEntityDy.get("ispkid"));
        tagSubEntryEntityDy.set("isedit", srcSubEntryEntityDy.get("isedit"));
    }

    /**
     * Candidate version of copyBillField, which also copies sourceentrykey_c; id and seq are not
     * copied.
     */
    private void copyCandidateField(DynamicObject srcSubEntryEntityDy, DynamicObject tagSubEntryEntityDy) {
        tagSubEntryEntityDy.set("sourcefield_c", srcSubEntryEntityDy.get("sourcefield_c"));
        tagSubEntryEntityDy.set("sourcefieldtag_c", srcSubEntryEntityDy.get("sourcefieldtag_c"));
        tagSubEntryEntityDy.set("sourceentrykey_c", srcSubEntryEntityDy.get("sourceentrykey_c"));
        tagSubEntryEntityDy.set("targetfieldnew_c", srcSubEntryEntityDy.get("targetfieldnew_c"));
        tagSubEntryEntityDy.set("loadpersoninfo_c", srcSubEntryEntityDy.get("loadpersoninfo_c"));
        tagSubEntryEntityDy.set("writepersoninfo_c", srcSubEntryEntityDy.get("writepersoninfo_c"));
        tagSubEntryEntityDy.set("ispkid_c", srcSubEntryEntityDy.get("ispkid_c"));
        tagSubEntryEntityDy.set("isedit_c", srcSubEntryEntityDy.get("isedit_c"));
    }
}
