/*
 * One field row (tpltreeentryentity) of an import template: the name the template shows, the
 * field key, the field's own description, the import attribute and whether it is imported.
 */
package kd.hr.hpfs.common.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;

public class DiaeTplConfEntry {

    private String fieldName;

    private String fieldNumber;

    private String entityDescription;

    private String imptAttr;

    private boolean isImport;

    public static DiaeTplConfEntry fromDynamicObject(DynamicObject dy) {
        DiaeTplConfEntry entry = new DiaeTplConfEntry();
        entry.fieldName = dy.getString("fieldname");
        entry.fieldNumber = dy.getString("fieldnumber");
        entry.entityDescription = dy.getString("entitydescription");
        entry.imptAttr = dy.getString("imptattr");
        entry.isImport = dy.getBoolean("isimport");
        return entry;
    }

    /**
     * The template already shows its own name for the field: its name differs from the field's
     * description.
     */
    public boolean isRenamed() {
        return HRStringUtils.isNotEmpty(fieldName) && HRStringUtils.isNotEmpty(entityDescription)
                && !HRStringUtils.equals(fieldName, entityDescription);
    }

    public boolean isImport() {
        return isImport;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public String getImptAttr() {
        return imptAttr;
    }
}
