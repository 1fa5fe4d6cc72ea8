/*
 * Builds the display-name override records for a basedata field of an import template, choosing
 * which records to emit from the field's import attribute. buildRecords drops fields that have no
 * import attribute or no renamed form label. It then routes an attribute containing an underscore
 * to buildCombinedRecord, and a plain number or name to buildSingleAttrRecords. For person F7
 * query entities, the generic number and name keys are translated to the entity's real paths, and
 * each record's label is the form label followed by the sub-property's own display name. Every
 * record passes through a caller-owned existKey set that is both read and extended, so repeats
 * across fields and calls are skipped.
 */
package kd.hr.hpfs.business.application.service.imptemprename;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.common.entity.FieldShowName;
import kd.hr.hpfs.common.entity.TplFieldContext;

public class BasedataFieldStrategy implements IFieldShowNameStrategy {
    private static final String ATTR_NUMBER = "number";
    private static final String ATTR_NAME = "name";

    @Override
    public List<FieldShowName> buildRecords(TplFieldContext ctx, Set<String> existKey) {
        // An empty import attribute means nothing is imported for this field, so no records are
        // produced.
        String imptAttr = ctx.getImptAttr();
        if (HRStringUtils.isEmpty(imptAttr)) {
            return Collections.emptyList();
        }

        // Only basedata props may be routed here, because any other property type fails this cast
        // with ClassCastException.
        BasedataProp basedataProp = (BasedataProp) ctx.getProp();

        boolean isCombined = imptAttr.contains("_");
        String formDisplayName = ctx.getFormDisplayName(ctx.getFieldNumber());
        String entityFieldName = basedataProp.getDisplayName() != null
            ? basedataProp.getDisplayName().getLocaleValue() : null;

        // No record is needed when the form gives no label or its label matches the entity field's
        // own display name, since nothing has been renamed.
        if (HRStringUtils.isEmpty(formDisplayName) || HRStringUtils.equals(entityFieldName, formDisplayName)) {
            return Collections.emptyList();
        }

        if (isCombined) {
            return buildCombinedRecord(ctx, basedataProp, existKey);
        } else {
            return buildSingleAttrRecords(ctx, imptAttr, basedataProp, existKey);
        }
    }

    /**
     * Case 2: 单独 number 或单独 name
     */
    private List<FieldShowName> buildSingleAttrRecords(TplFieldContext ctx, String imptAttr,
                                                       BasedataProp basedataProp, Set<String> existKey) {
        String formFieldName = ctx.getFormDisplayName(ctx.getFieldNumber());
        if (HRStringUtils.isEmpty(formFieldName)) {
            return Collections.emptyList();
        }

        // 动态解析 name 和 number 对应的实际 attrKey
        Map<String, String> personAttrKeyMap = resolvePersonAttrKeyMap(basedataProp);

        List<FieldShowName> result = new ArrayList<>();
        // Falls back to the plain number and name keys when the prop is not a person query, which
        // matches what resolveActualAttrKey returns.
        String numberAttr = personAttrKeyMap.get(ATTR_NUMBER) == null ? ATTR_NUMBER : personAttrKeyMap.get(ATTR_NUMBER);
        String nameAttr = personAttrKeyMap.get(ATTR_NAME) == null ? ATTR_NAME : personAttrKeyMap.get(ATTR_NAME);

        // Example: for a QueryProp on hrpi_assignmentf7query with form label "Manager" and
        // imptAttr "number", the first record has number employee.empnumber and name "Manager"
        // plus that sub-property's display name. The second record does the same for
        // employee.name. For an ordinary basedata prop the keys stay number and name.
        if (ATTR_NUMBER.equals(imptAttr)) {
            // 单独 number：输出两条记录
            // 1. number 字段
            String numberSuffix = getSubPropDisplayName(basedataProp, resolveActualAttrKey(personAttrKeyMap, ATTR_NUMBER));
            String nameSuffix = getSubPropDisplayName(basedataProp, resolveActualAttrKey(personAttrKeyMap, ATTR_NAME));
            addIfAbsent(result, existKey, buildAttrRecord(ctx, numberAttr, formFieldName + numberSuffix));
            // 2. name 字段
            addIfAbsent(result, existKey, buildAttrRecord(ctx, nameAttr, formFieldName + nameSuffix));

        } else if (ATTR_NAME.equals(imptAttr)) {
            // 单独 name：只输出一条 name 字段
            String nameSuffix = getSubPropDisplayName(basedataProp, resolveActualAttrKey(personAttrKeyMap, ATTR_NAME));
            addIfAbsent(result, existKey, buildAttrRecord(ctx, nameAttr, formFieldName + nameSuffix));
        }

        // Any other single attribute value leaves the list empty.
        return result;
    }

    /**
     * 解析人员类型基础资料 attrKey 映射：通用属性名(name/number) -> 实际 attrKey
     */
    private Map<String, String> resolvePersonAttrKeyMap(BasedataProp basedataProp) {
        // Only a QueryProp carries a base entity id, so every other prop keeps the generic keys
        // through an empty map.
        if (!(basedataProp instanceof QueryProp)) {
            return Collections.emptyMap();
        }
        String baseEntityId = ((QueryProp) basedataProp).getBaseEntityId();
        if (!isHRPersonEntity(baseEntityId)) {
            return Collections.emptyMap();
        }
        Map<String, String> sourceFieldMap = getHRPersonQuerySourceField(baseEntityId);
        Map<String, String> result = new HashMap<>(sourceFieldMap.size());
        for (Map.Entry<String, String> entry : sourceFieldMap.entrySet()) {
            String attrName = entry.getKey();
            String fieldPath = entry.getValue();
            result.put(attrName, fieldPath);
        }
        return result;
    }

    /**
     * 是否为人员类型的 F7 查询实体
     */
    private static boolean isHRPersonEntity(String entityId) {
        return "hrpi_assignmentf7query".equalsIgnoreCase(entityId)
            || "hrpi_employeenewf7query".equalsIgnoreCase(entityId)
            || "hrpi_empposf7query".equalsIgnoreCase(entityId);
    }

    /**
     * 人员查询实体的 name/number 来源字段
     */
    private static Map<String, String> getHRPersonQuerySourceField(String baseEntityId) {
        // Maps number to the employee number path and name to the name path. An unlisted id leaves
        // the map empty.
        Map<String, String> map = Maps.newHashMapWithExpectedSize(3);
        switch (baseEntityId) {
            case "hrpi_assignmentf7query":
            case "hsbs_assignmentquery":
            case "hrpi_empposf7query":
            case "hsbs_empposf7query":
                map.put(ATTR_NAME, "employee.name");
                map.put(ATTR_NUMBER, "employee.empnumber");
                break;
            case "hrpi_employeenewf7query":
            case "hsbs_employeequery":
                map.put(ATTR_NAME, "name");
                map.put(ATTR_NUMBER, "empnumber");
                break;
            default:
                break;
        }
        return map;
    }

    /**
     * 获取通用属性名对应的实际 attrKey，无映射时返回原属性名
     */
    private String resolveActualAttrKey(Map<String, String> personAttrKeyMap, String attrName) {
        if (personAttrKeyMap.isEmpty()) {
            return attrName;
        }
        String mappedKey = personAttrKeyMap.get(attrName);
        return mappedKey != null ? mappedKey : attrName;
    }

    /**
     * 根据 IMPTATTR 获取对应实际 attrKey 的显示名称
     * 示例：
     * personAttrKeyMap: name -> employee.name, number -> employee.empnumber
     * getSubPropDisplayName("number") -> 返回 "employee.empnumber" 对应的中文名
     */
    private String getSubPropDisplayName(BasedataProp basedataProp, String attrKey) {
        // Returns an empty suffix when the prop has no complex type or no sub-property matches the
        // key. In that case the record's name is just the form label.
        if (basedataProp.getComplexType() == null) {
            return "";
        }
        for (IDataEntityProperty pp : basedataProp.getComplexType().getProperties()) {
            if (attrKey.equals(pp.getName()) && pp.getDisplayName() != null) {
                String displayName = pp.getDisplayName().getLocaleValue();
                return displayName != null ? displayName : "";
            }
        }
        return "";
    }

    /**
     * 构建单条记录，不做去重
     */
    private FieldShowName buildAttrRecord(TplFieldContext ctx, String attr, String displayName) {
        return FieldShowName.builder()
            .name(displayName)
            .number(attr)
            .relFieldNumber(ctx.getRelFieldNumber())
            .relTplId(ctx.getTplId())
            .build();
    }

    /**
     * 单条记录按 uniqueKey 去重
     */
    private void addIfAbsent(List<FieldShowName> result, Set<String> existKey, FieldShowName record) {
        // existKey is shared with the caller and the other strategies, so a key recorded by any
        // earlier record, whether stored or new, blocks this one.
        if (existKey.contains(record.toUniqueKey())) {
            return;
        }
        existKey.add(record.toUniqueKey());
        result.add(record);
    }

    /**
     * Case 3: 不为空字符串且包含 _（复合功能）
     * number = 模板字段 fieldNumber，name = 模板字段名称
     */
    private List<FieldShowName> buildCombinedRecord(TplFieldContext ctx, BasedataProp basedataProp,
                                                    Set<String> existKey) {
        // Used for combined attributes. It builds one record keyed by the template field number
        // itself, with the form label as its name. buildRecords has already checked that
        // formDisplayName is non-empty.
        String fieldNumber = ctx.getFieldNumber();
        String formDisplayName = ctx.getFormDisplayName(fieldNumber);

        FieldShowName record = FieldShowName.builder()
            .name(formDisplayName)
            .number(fieldNumber)
            .relFieldNumber(ctx.getRelFieldNumber())
            .relTplId(ctx.getTplId())
            .build();

        // Uses the same dedupe rule as addIfAbsent.
        if (existKey.contains(record.toUniqueKey())) {
            return Collections.emptyList();
        }
        existKey.add(record.toUniqueKey());
        return Collections.singletonList(record);
    }
}
