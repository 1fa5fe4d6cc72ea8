/*
 * Answers a query for the change rules bound to a set of change actions, returning each action's
 * configured value ranges for four personnel fields. The public entry point loads rule rows by
 * action id and reports actions that have no rule. It then loads the matching config entries,
 * groups them by rule, and maps them back to action ids. Each action's config is split into a
 * two-element list by applicable stage, keyed by field name, with a "before" prefix for stage "0".
 * Each value holds the base-data rows (id, name, number) named by the entry's fixed value or
 * range, read from the entity the nested enum assigns to that field.
 */
package kd.hr.hpfs.business.application.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.domain.utils.ChgApiDataReturnUtils;

public class ChgRuleService {
    /**
     * Eagerly built single instance handed out by getInstance; the class keeps no mutable state,
     * so one instance serves every caller.
     */
    private static final ChgRuleService CHG_RULE_SERVICE = new ChgRuleService();

    private static final Log LOG = LogFactory.getLog(ChgRuleService.class);

    /**
     * 单例
     *
     * @return ChgRuleService
     */
    public static ChgRuleService getInstance() {
        return CHG_RULE_SERVICE;
    }

    /**
     * 根据变动操作ID查询变动规则配置
     *
     * @param actionIds 操作ID集合
     * @return 变动规则配置
     */
    public Map<String, Object> getChgRuleByActionIds(List<Long> actionIds) {
        // Null or empty input returns a failure result without querying anything.
        if (actionIds == null || actionIds.isEmpty()) {
            String errorMsg = ResManager.loadKDString("变动操作不能为空。", "ChgRuleService_0", "hr-hpfs-business", new Object[0]);
            return ChgApiDataReturnUtils.formatDataReturned(Boolean.FALSE, errorMsg, null);
        }
        try {
            DynamicObject[] ruleDyns = this.getChgRuleByChgActionId(actionIds);
            // The result is still marked successful when some actions have no rule; their ids
            // appear in this message map, which is null when every action has one.
            Map<Long, String> errorMsg = this.formatErrorMsg(ruleDyns, actionIds);
            return ChgApiDataReturnUtils.formatDataReturned(Boolean.TRUE, errorMsg, this.executeChgRuleByActionIds(ruleDyns));
        } catch (Exception e) {
            // Any exception is logged with the action ids as JSON and returned as a failure whose
            // message is the stack trace text.
            String errorInfo = "CHG_HPFS_ERROR_getChgRuleByActionIds actionIds" + SerializationUtils.toJsonString(actionIds);
            LOG.error(errorInfo, e);
            return ChgApiDataReturnUtils.formatDataReturned(Boolean.FALSE, ExceptionUtils.getExceptionStackTraceMessage(e), null);
        }
    }

    /**
     * 根据变动操作ID查询变动规则列表
     *
     * @param actionIds 操作ID集合
     * @return 变动规则列表
     */
    private DynamicObject[] getChgRuleByChgActionId(List<Long> actionIds) {
        return new HRBaseServiceHelper("hpfs_chgrule")
                .queryOriginalArray("id,chgaction", new QFilter[]{new QFilter("chgaction", "in", actionIds)});
    }

    /**
     * 格式化错误信息
     *
     * @param ruleDyns  变动规则列表
     * @param actionIds 操作ID集合
     * @return 错误信息
     */
    private Map<Long, String> formatErrorMsg(DynamicObject[] ruleDyns, List<Long> actionIds) {
        // Collects the distinct action ids that have at least one rule; a null array counts as
        // none. Example: input [1,2,3] with rules on actions 1 and 3 leaves [2], which maps to the
        // "no rule" message.
        List<Long> ruleActionIds = ruleDyns == null ? Collections.emptyList() : Arrays.stream(ruleDyns)
                .map(row -> row.getLong("chgaction")).distinct().collect(Collectors.toList());
        List<Long> actionIdsWithoutRule = actionIds.stream().filter(row -> !ruleActionIds.contains(row))
                .collect(Collectors.toList());
        return actionIdsWithoutRule.isEmpty() ? null :
                actionIdsWithoutRule.stream().collect(Collectors.toMap(row -> row, row -> ResManager
                        .loadKDString("该变动操作未关联变动规则。", "ChgRuleService_1", "hr-hpfs-business", new Object[0])));
    }

    /**
     * 根据变动操作ID列表，查询变动规则及其配置信息
     *
     * @param ruleDyns 变动规则列表
     * @return 变动规则及其配置信息
     */
    private Map<Long, List<Map<String, DynamicObjectCollection>>> executeChgRuleByActionIds(DynamicObject[] ruleDyns) {
        // Rule id to action id, used to turn the rule-keyed groups of config rows back into action
        // keys. A rule with no matching config rows produces no group, so its action is absent
        // from the result rather than mapped to an empty list.
        Map<Long, Long> map = Arrays.stream(ruleDyns).collect(Collectors.toMap(row -> row.getLong("id"),
                row -> row.getLong("chgaction")));
        DynamicObject[] ruleConfigDyns = new HRBaseServiceHelper("hpfs_chgconfigentry")
                .query("id, chgrule, chgtactic, chgfile, valuefixed, valrange, valrange_tag",
                        this.formatQFilter(new ArrayList<>(map.keySet())));
        Map<Long, List<DynamicObject>> dataMap = Arrays.stream(ruleConfigDyns)
                .collect(Collectors.groupingBy(row -> row.getLong("chgrule.id")));
        Map<Long, List<Map<String, DynamicObjectCollection>>> res = new HashMap<>(map.size());
        dataMap.forEach((k, v) -> {
            Long actionId = map.get(k);
            res.put(actionId, this.formatDataBySingleActionId(v));
        });
        return res;
    }

    /**
     * 格式化查询变动规则的过滤条件
     *
     * @param ruleIds 变动规则ID列表
     * @return 变动规则的过滤条件
     */
    private QFilter[] formatQFilter(List<Long> ruleIds) {
        QFilter ruleQFilter = new QFilter("chgrule", "in", ruleIds);
        // Only config rows whose limittype is "0" and whose field is one of the four that
        // FieldEntityNameEnum resolves are returned, so getConfigValueRange always finds an entity
        // name for them.
        QFilter limitTypeQFilter = new QFilter("limittype", "in", "0");
        QFilter chgFileQFilter = new QFilter("chgfile", "in", Arrays.asList("laborreltype", "laborrelstatus", "postype", "posstatus"));
        return new QFilter[]{ruleQFilter, limitTypeQFilter, chgFileQFilter};
    }

    /**
     * 格式化变动规则配置信息
     *
     * @param dyns 变动规则配置
     * @return 变动规则配置信息
     */
    private List<Map<String, DynamicObjectCollection>> formatDataBySingleActionId(List<DynamicObject> dyns) {
        // The list always holds two maps: index 0 for stage "0" and index 1 for stage "1". Rows
        // with any other stage value are dropped, and either map may be empty.
        List<Map<String, DynamicObjectCollection>> res = new ArrayList<>(2);
        List<DynamicObject> dynsBefore = dyns.stream()
                .filter(row -> HRStringUtils.equals(row.getString("chgtactic.applicablestage"), "0")).collect(Collectors.toList());
        res.add(this.formatChgRuleConfig(dynsBefore, "0"));
        List<DynamicObject> dynsAfter = dyns.stream()
                .filter(row -> HRStringUtils.equals(row.getString("chgtactic.applicablestage"), "1")).collect(Collectors.toList());
        res.add(this.formatChgRuleConfig(dynsAfter, "1"));
        return res;
    }

    /**
     * 格式化
     *
     * @param dyns            变动规则配置列表
     * @param applicableStage 变动策略的适用阶段
     * @return 变动规则配置信息
     */
    private Map<String, DynamicObjectCollection> formatChgRuleConfig(List<DynamicObject> dyns, String applicableStage) {
        // For example, chgfile "postype" gives the key "beforepostype" in the stage "0" map and
        // "postype" in the stage "1" map. Collectors.toMap throws IllegalStateException on a
        // duplicate key, so each field may appear at most once per stage within one rule.
        return dyns.stream().collect(Collectors.toMap(row -> this.getNameWithApplicable(row.getString("chgfile"), applicableStage), this::getConfigValueRange));
    }

    /**
     * 查询变动规则配置的值域
     *
     * @param dyn 变动规则配置
     * @return 变动规则配置的值域
     */
    private DynamicObjectCollection getConfigValueRange(DynamicObject dyn) {
        // A non-empty valuefixed wins; it must parse as a long id and gives a one-id lookup.
        String entityName = FieldEntityNameEnum.getEntityNameByField(dyn.getString("chgfile"));
        if (HRStringUtils.isNotEmpty(dyn.getString("valuefixed"))) {
            return this.queryData(Long.parseLong(dyn.getString("valuefixed")), entityName);
        } else {
            String valRange = dyn.getString("valrange_tag");
            if (HRStringUtils.isEmpty(valRange)) {
                return new DynamicObjectCollection();
            }
            // Otherwise the serialized filter in valrange_tag supplies the id list through its
            // value, which is cast to List<Long>. With neither set, an empty collection is
            // returned and nothing is queried.
            QFilter qFilter = QFilter.fromSerializedString(valRange);
            return this.queryData((List<Long>) qFilter.getValue(), entityName);
        }
    }

    /**
     * 变动规则的变动档案与实体名称的枚举
     */
    enum FieldEntityNameEnum {
        //用工关系类型
        LABOR_REL_TYPE("laborreltype", "hbss_laborreltype"),
        //用工关系状态
        LABOR_REL_STATUS("laborrelstatus", "hbss_laborrelstatus"),
        //岗位性质
        POS_TYPE("postype", "hbss_postype"),
        //岗位状态
        POS_STATUS("posstatus", "hbss_poststate");

        private String field;

        private String entityName;

        FieldEntityNameEnum(String field, String entityName) {
            this.field = field;
            this.entityName = entityName;
        }

        public String getEntityName() {
            return entityName;
        }

        public String getField() {
            return field;
        }

        /**
         * 根据变动档案字段获取实体名称
         *
         * @param field 变动档案
         * @return 实体名称
         */
        public static String getEntityNameByField(String field) {
            // Linear search over the four constants; an unknown or null field yields null.
            return Arrays.stream(FieldEntityNameEnum.values()).filter(row -> HRStringUtils.equals(row.getField(), field))
                    .map(FieldEntityNameEnum::getEntityName).findFirst().orElse(null);
        }
    }

    /**
     * 查询基础数据
     *
     * @param id         基础数据ID
     * @param entityName 实体全局唯一ID
     * @return 基础数据
     */
    private DynamicObjectCollection queryData(Long id, String entityName) {
        return this.queryData(Collections.singletonList(id), entityName);
    }

    /**
     * 查询基础数据
     *
     * @param ids        基础数据ID集合
     * @param entityName 实体全局唯一ID
     * @return 基础数据
     */
    private DynamicObjectCollection queryData(List<Long> ids, String entityName) {
        // Reads only id, name and number. Ids with no matching row are simply missing, so the
        // collection can be shorter than the id list.
        DynamicObject[] dyns = new HRBaseServiceHelper(entityName)
                .query("id,name,number", new QFilter[]{new QFilter("id", "in", ids)});
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(Arrays.asList(dyns));
        return collection;
    }

    /**
     * Stage "0" gets "before" prepended to the field name; any other stage returns the name
     * unchanged.
     */
    private String getNameWithApplicable(String name, String applicableStage) {
        return HRStringUtils.equals(applicableStage, "0") ? "before" + name : name;
    }
}
