// Stand-in of the platform class kd.bos.metadata.form.FormMetadata: a form's design metadata; its items are all its controls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import standin.Forms;

public class FormMetadata {
    private final Forms.Form form;

    public FormMetadata(Forms.Form form) {
        this.form = form;
    }

    /** Every control of the form, containers included, flattened in document order. */
    public List<ControlAp<?>> getItems() {
        List<ControlAp<?>> items = new ArrayList<>();
        for (Forms.Control control : form.all()) {
            items.add(new ControlAp<>(control));
        }
        return items;
    }
}
