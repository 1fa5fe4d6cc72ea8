/*
 * Fallback strategy for ordinary template fields that emits at most one record mapping the field
 * number to its form label. It does so only when that label differs from the entity property's own
 * display name and the record's unique key is not yet in the shared set.
 */
package kd.hr.hpfs.business.application.service.imptemprename;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.common.entity.FieldShowName;
import kd.hr.hpfs.common.entity.TplFieldContext;

public class NormalFieldStrategy implements IFieldShowNameStrategy {
    @Override
    public List<FieldShowName> buildRecords(TplFieldContext ctx, Set<String> existKeySet) {
        String fieldNumber = ctx.getFieldNumber();
        String relFieldNumber = ctx.getRelFieldNumber();
        Long tplId = ctx.getTplId();

        String formDisplayName = ctx.getFormDisplayName(fieldNumber);
        String entityFieldName = getEntityFieldDisplayName(ctx);
        // An empty form label, or one equal to the property's own name, needs no override.
        if (HRStringUtils.isEmpty(formDisplayName) || HRStringUtils.equals(entityFieldName, formDisplayName)) {
            return Collections.emptyList();
        }
        System.out.println("formDisplayName: " + formDisplayName + ", entityFieldName: " + entityFieldName + ", fieldNumber: " + fieldNumber);
        FieldShowName record = FieldShowName.builder()
            .name(formDisplayName)
            .number(fieldNumber)
            .relFieldNumber(relFieldNumber)
            .relTplId(tplId)
            .build();

        if (existKeySet.contains(record.toUniqueKey())) {
            return Collections.emptyList();
        }
        // Adding the key here stops a later field in the same run from producing the same record.
        existKeySet.add(record.toUniqueKey());
        return Collections.singletonList(record);
    }

    /**
     * Returns null when there is no prop or the prop has no display name.
     */
    private String getEntityFieldDisplayName(TplFieldContext ctx) {
        if (ctx.getProp() != null && ctx.getProp().getDisplayName() != null) {
            return ctx.getProp().getDisplayName().getLocaleValue();
        }
        return null;
    }
}
