/*
 * An import template (hies_diaetplconf): its id, the number of its entity and its field rows.
 */
package kd.hr.hpfs.common.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Instances are filled only by fromDynamicObject, and the fields have no setters, so a template
 * stays as it was read except through the entry list that getEntries hands out.
 */
public class DiaeTplConf {

    private Long id;

    private String entityNumber;

    private final List<DiaeTplConfEntry> entries = new ArrayList<>();

    public static DiaeTplConf fromDynamicObject(DynamicObject dy) {
        DiaeTplConf tplConf = new DiaeTplConf();
        tplConf.id = dy.getLong("id");
        // The dotted path reads the number of the referenced entity object, not its id.
        tplConf.entityNumber = dy.getString("entity.number");
        DynamicObjectCollection rows = dy.getDynamicObjectCollection("tpltreeentryentity");
        // A template with no field-row collection gives an empty entry list instead of failing;
        // rows keep their stored order.
        if (rows != null) {
            rows.forEach(row -> tplConf.entries.add(DiaeTplConfEntry.fromDynamicObject(row)));
        }
        return tplConf;
    }

    public Long getId() {
        return id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * Returns the held list itself, so a caller that adds or removes entries changes this
     * template.
     */
    public List<DiaeTplConfEntry> getEntries() {
        return entries;
    }
}
