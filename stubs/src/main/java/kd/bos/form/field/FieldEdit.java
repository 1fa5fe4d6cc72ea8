// Stand-in of the platform class kd.bos.form.field.FieldEdit: the edit control of a field, with its label.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private final LocaleString displayName;

    public FieldEdit(String key, LocaleString displayName) {
        super(key);
        this.displayName = displayName;
    }

    /** The label, or null when the control has none. */
    public LocaleString getDisplayName() {
        return displayName;
    }
}
