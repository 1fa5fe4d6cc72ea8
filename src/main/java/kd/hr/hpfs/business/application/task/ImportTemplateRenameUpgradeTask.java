/*
 * Creates hies_fieldshowname records for fields of import templates belonging to the htm, hdm, hom
 * and hpfs apps. Templates are queried by app and kept only when their entity passes
 * isValidTemplate. The unique keys already stored for those template ids are fetched once and
 * handed to every strategy, so existing names are not created again. Each importable, not yet
 * renamed entry becomes a TplFieldContext, and the strategy picked by its property type returns
 * the records, which are saved together through the save operation. Every normal exit, including
 * the empty ones, disables a fixed job and schedule, so the upgrade runs once.
 */
package kd.hr.hpfs.business.application.task;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.application.service.imptemprename.BasedataFieldStrategy;
import kd.hr.hpfs.business.application.service.imptemprename.IDiaeTplConfDomainService;
import kd.hr.hpfs.business.application.service.imptemprename.IFieldShowNameStrategy;
import kd.hr.hpfs.business.application.service.imptemprename.IHiesFieldShowNameDomainService;
import kd.hr.hpfs.business.application.service.imptemprename.NormalFieldStrategy;
import kd.hr.hpfs.business.domain.utils.TemplateMetadataLoader;
import kd.hr.hpfs.common.entity.DiaeTplConf;
import kd.hr.hpfs.common.entity.DiaeTplConfEntry;
import kd.hr.hpfs.common.entity.FieldShowName;
import kd.hr.hpfs.common.entity.TplFieldContext;

/**
 * 导入模板改名升级任务。
 *
 * <p>升级逻辑：
 * <ol>
 *   <li>查询所有目标 APP（htm/hdm/hom/hpfs）下的导入模板；</li>
 *   <li>过滤出承载实体继承基础模板的模板；</li>
 *   <li>检查 hies_fieldshowname 中已存在的记录，避免重复处理；</li>
 *   <li>根据字段控件类型分桶（基础资料 / 普通字段），调用对应命名策略生成名称；</li>
 *   <li>批量保存 hies_fieldshowname，并停用定时器。</li>
 * </ol>
 *
 * <p>扩展新的字段类型：直接新增 {@link kd.hr.hpfs.business.application.service.imptemprename.IFieldShowNameStrategy} 实现并在 {@link #selectStrategy} 中注册，
 * 无需修改本类其他逻辑。
 */
public class ImportTemplateRenameUpgradeTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(ImportTemplateRenameUpgradeTask.class);

    /** 目标 APP 集合 */
    private static final Set<String> APP_SET = Collections.unmodifiableSet(
            Sets.newHashSet("htm", "hdm", "hom", "hpfs"));

    /**
     * Entity number used both to build the helper that creates the records and as the target of
     * the save operation.
     */
    private static final String FIELD_SHOW_NAME_ENTITY = "hies_fieldshowname";
    /** 模板继承的基础模板 ID */
    private static final String TOP_TPL_INHERIT_ID = "3V6VHNRXTFNA";

    /** 普通字段命名策略（单例） */
    private static final IFieldShowNameStrategy NORMAL_STRATEGY = new NormalFieldStrategy();
    /** 基础资料字段命名策略（单例） */
    private static final IFieldShowNameStrategy BASEDATA_STRATEGY = new BasedataFieldStrategy();

    // ================================================================ //
    //  入口
    // ================================================================ //

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // ① 查询目标 APP 下的导入模板
        List<DiaeTplConf> tplConfs = IDiaeTplConfDomainService.getInstance().queryTplConfs(
                new QFilter[]{new QFilter("entity.bizappid.number", QCP.in, APP_SET)}
        );
        // Finding nothing still disables the task, so an empty result does not keep the schedule
        // running.
        if (tplConfs.isEmpty()) {
            LOG.info("[ImportTemplateRenameUpgradeTask] no import template found, skip.");
            disableTask();
            return;
        }

        // The ISV id is later used as a prefix, so extension entities whose number is the ISV id
        // followed by an app code also qualify.
        String isvId = ISVServiceHelper.getISVInfo().getId();
        // One loader serves both the filtering and the record building, which read metadata for
        // the same entity numbers.
        TemplateMetadataLoader metadataLoader = new TemplateMetadataLoader();

        // ② 过滤有效模板：实体继承基础模板
        Map<Long, DiaeTplConf> tplConfMap = filterValidTemplates(tplConfs, metadataLoader, isvId);
        // Disables the task here too, even though some templates were found.
        if (tplConfMap.isEmpty()) {
            LOG.info("[ImportTemplateRenameUpgradeTask] no template needs to update, skip.");
            disableTask();
            return;
        }

        // ③ 批量拉取已存在的唯一键
        Set<String> existKeySet = IHiesFieldShowNameDomainService.getInstance().queryExistUniqueKeys(
                tplConfMap.keySet());

        // ④ 构建 hies_fieldshowname 记录
        List<FieldShowName> records = buildFieldShowNames(tplConfMap, metadataLoader, existKeySet);

        // ⑤ 批量保存
        if (!records.isEmpty()) {
            // Skipped when every field was already named or filtered out; disableTask below still
            // runs.
            saveFieldShowNames(records);
        }

        // ⑥ 停用定时器
        disableTask();
    }

    // ================================================================ //
    //  模板过滤
    // ================================================================ //

    /**
     * 过滤出有效的模板（实体继承基础模板）。
     *
     * @return templateId → DiaeTplConf；
     */
    private Map<Long, DiaeTplConf> filterValidTemplates(List<DiaeTplConf> tplConfs,
                                                        TemplateMetadataLoader metadataLoader,
                                                        String isvId) {
        // Keyed by template id; a HashMap gives no fixed order, so the order in which templates
        // are processed later is unspecified.
        Map<Long, DiaeTplConf> result = new HashMap<>(16);
        for (DiaeTplConf tplConf : tplConfs) {

            if (isValidTemplate(tplConf, metadataLoader, isvId)) {
                result.put(tplConf.getId(), tplConf);
            }
        }
        return result;
    }

    /**
     * 判断单个模板是否符合改名升级条件：
     * <ul>
     *   <li>模板分录非空，实体编码非空</li>
     *   <li>实体编码以目标 APP 开头</li>
     *   <li>实体继承基础模板</li>
     *   <li>实体字段元数据非空</li>
     *   <li>表单元数据非空</li>
     * </ul>
     *
     */
    private boolean isValidTemplate(DiaeTplConf tplConf, TemplateMetadataLoader metadataLoader, String isvId) {

        String entityNumber = tplConf.getEntityNumber();
        // A template with no entries has no field to name.
        if (tplConf.getEntries().isEmpty() || HRStringUtils.isEmpty(entityNumber)) {
            return false;
        }
        // A plain prefix test: "hdm_regbasebill" passes on "hdm", as would any number beginning
        // with one of the four codes or with the ISV id plus one of them.
        boolean notInAppSet = APP_SET.stream().noneMatch(app -> entityNumber.startsWith(app) || entityNumber.startsWith(isvId + app));

        if (notInAppSet) {
            return false;
        }
        MainEntityType mainEntityType = metadataLoader.getMainEntityType(entityNumber);
        // Entities that cannot be resolved or do not inherit from the base template are rejected,
        // so buildFieldShowNames can rely on both metadata lookups succeeding for every kept
        // template.
        if (mainEntityType == null || !mainEntityType.isInheritFrom(TOP_TPL_INHERIT_ID)) {
            LOG.warn("[isValidTemplate] entity not inherited or not found: {}", entityNumber);
            return false;
        }

        Map<String, IDataEntityProperty> fieldMap = mainEntityType.getAllFields();
        if (fieldMap == null || fieldMap.isEmpty()) {
            LOG.warn("[isValidTemplate] no fields found for entity: {}", entityNumber);
            return false;
        }

        // The form control name map is required here because every TplFieldContext built later
        // carries it.
        Map<String, String> formNameMap = metadataLoader.getFormControlNameMap(entityNumber);
        if (formNameMap == null || formNameMap.isEmpty()) {
            LOG.warn("[isValidTemplate] no form metadata found for entity: {}", entityNumber);
            return false;
        }

        return true;
    }

    // ================================================================ //
    //  构建 hies_fieldshowname 记录（委托策略）
    // ================================================================ //

    /**
     * 遍历有效模板及其字段，为每个需要命名的字段构造 {@link FieldShowName} 记录。
     *
     * <p>对每个字段：
     * <ol>
     *   <li>构建 {@link TplFieldContext}，统一携带所有元数据；</li>
     *   <li>由 {@link #selectStrategy} 按字段类型选出策略；</li>
     *   <li>调用 {@link IFieldShowNameStrategy#buildRecords} 得到 1~N 条记录。</li>
     * </ol>
     */
    private List<FieldShowName> buildFieldShowNames(
            Map<Long, DiaeTplConf> tplConfMap,
            TemplateMetadataLoader metadataLoader,
            Set<String> existKeySet) {

        List<FieldShowName> allRecords = new ArrayList<>(10);

        for (DiaeTplConf tplConf : tplConfMap.values()) {

            String entityNumber = tplConf.getEntityNumber();
            // Looked up again through the same loader; isValidTemplate already required both
            // results to be non-empty for this entity.
            MainEntityType mainEntityType = metadataLoader.getMainEntityType(entityNumber);
            Map<String, String> formNameMap = metadataLoader.getFormControlNameMap(entityNumber);

            for (DiaeTplConfEntry entry : tplConf.getEntries()) {
                // ① 构建字段上下文
                TplFieldContext ctx = buildContext(
                        tplConf.getId(), entityNumber, entry, mainEntityType, formNameMap);
                // A null context means the entry needs no record.
                if(ctx == null){
                    continue;
                }
                IFieldShowNameStrategy strategy = selectStrategy(ctx);

                // ③ 调用策略构建记录
                List<FieldShowName> records = strategy.buildRecords(ctx, existKeySet);

                // ④ 汇总并记录日志
                LOG.info("[buildFieldShowNames] tplId: {}, displayName:{}, fieldNumber: {}, records: {}",
                        tplConf.getId(), ctx.getFieldNumber(),records);
                // A strategy may return none, one or several records for one field.
                allRecords.addAll(records);
            }
        }
        return allRecords;
    }

    /**
     * Returns null, skipping the entry, when it is already renamed, not enabled for import, has a
     * blank field number, or names a field missing from the entity metadata. Otherwise all the
     * metadata travels in one context.
     */
    private TplFieldContext buildContext(Long tplId, String entityNumber, DiaeTplConfEntry entry,
                                         MainEntityType mainEntityType, Map<String, String> formNameMap){
        // 跳过已重命名的字段
        if (entry.isRenamed()) {
            return null;
        }
        // 必须开启导入
        if (!entry.isImport()) {
            return null;
        }
        String fieldNumber = entry.getFieldNumber();
        if (HRStringUtils.isEmpty(fieldNumber)) {
            return null;
        }
        // Guarded for a null entity type, which would otherwise fail on getAllFields.
        IDataEntityProperty prop = (mainEntityType != null)
                ? mainEntityType.getAllFields().get(fieldNumber)
                : null;
        if (prop == null) {
            return null;
        }
        return TplFieldContext.from(tplId, entityNumber, entry, prop, formNameMap);
    }



    private IFieldShowNameStrategy selectStrategy(TplFieldContext ctx) {
        // An instanceof test, so subclasses of BasedataProp also take the base data strategy and
        // every other property takes the normal one.
        return (ctx.getProp() instanceof BasedataProp)
                ? BASEDATA_STRATEGY
                : NORMAL_STRATEGY;
    }

    // ================================================================ //
    //  持久化
    // ================================================================ //

    private void saveFieldShowNames(List<FieldShowName> records) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(FIELD_SHOW_NAME_ENTITY);
        // Each record converts itself into a DynamicObject of hies_fieldshowname using the helper.
        List<DynamicObject> dyList = records.stream()
                .map(r -> r.toDynamicObject(helper))
                .collect(Collectors.toList());
        LOG.info("[ImportTemplateRenameUpgradeTask] saving {} hies_fieldshowname records.", dyList.size());
        // Saved through the entity's save operation in one call for all records.
        OperationResult result = OperationServiceHelper.executeOperate(
                "save", FIELD_SHOW_NAME_ENTITY,
                dyList.toArray(new DynamicObject[0]),
                OperateOption.create()
        );
        // A failure is only logged; execute still disables the task afterwards, so this run is not
        // repeated.
        if (result.isSuccess()) {
            LOG.info("[ImportTemplateRenameUpgradeTask] save success, count: {}", dyList.size());
        } else {
            LOG.error("[ImportTemplateRenameUpgradeTask] save failed: {}", result);
        }
    }

    // ================================================================ //
    //  定时任务停用
    // ================================================================ //

    /** 停用当前定时任务（Schedule + Job） */
    private void disableTask() {
        // Disables a fixed job id and schedule id rather than resolving them from taskId, so it
        // acts on those entries whichever schedule triggered this run.
        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
        // 定时器job id
        scheduleManager.disableJob("5NMWZT4VRSXT");
        // 定时器id
        scheduleManager.disableSchedule("5NMX93/D3=DV");
    }
}
