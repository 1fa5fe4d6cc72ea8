/*
 * What a naming strategy needs about one template field: the template, the field key (which is
 * also the field the show-name record relates to), its import attribute, its entity property and
 * the form's control labels.
 */
package kd.hr.hpfs.common.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class TplFieldContext {

    private Long tplId;

    private String fieldNumber;

    private String imptAttr;

    private IDataEntityProperty prop;

    private Map<String, String> formNameMap;

    public static TplFieldContext from(Long tplId, String entityNumber, DiaeTplConfEntry entry,
                                       IDataEntityProperty prop, Map<String, String> formNameMap) {
        TplFieldContext ctx = new TplFieldContext();
        ctx.tplId = tplId;
        ctx.fieldNumber = entry.getFieldNumber();
        ctx.imptAttr = entry.getImptAttr();
        ctx.prop = prop;
        ctx.formNameMap = formNameMap;
        return ctx;
    }

    public Long getTplId() {
        return tplId;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public String getRelFieldNumber() {
        return fieldNumber;
    }

    public String getImptAttr() {
        return imptAttr;
    }

    public IDataEntityProperty getProp() {
        return prop;
    }

    /**
     * The form label of a control key, or null when the form has none.
     */
    public String getFormDisplayName(String key) {
        return formNameMap == null ? null : formNameMap.get(key);
    }
}
