// Stand-in of the platform class kd.bos.metadata.form.ControlAp: the design metadata of one form control.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;
import standin.Forms;

public class ControlAp<T> {
    private final Forms.Control control;

    public ControlAp(Forms.Control control) {
        this.control = control;
    }

    public String getKey() {
        return control.key;
    }

    /** The label, or null when the control has none. */
    public LocaleString getName() {
        return control.name == null ? null : new LocaleString(control.name);
    }
}
