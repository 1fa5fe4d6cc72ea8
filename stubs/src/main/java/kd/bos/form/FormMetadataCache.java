// Stand-in of the platform class kd.bos.form.FormMetadataCache: the control tree of a form, from the "form" section of the metadata files.
package kd.bos.form;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import standin.Forms;

public class FormMetadataCache {

    /**
     * The root of the form's controls, or null when the form is unknown. Containers and entry grids hold
     * their children; fields become field edits, attachment panels panels, anything else a plain control.
     */
    public static FormRoot getRootControl(String formId) {
        Forms.Form form = Forms.byNumber(formId);
        if (form == null) {
            form = Forms.byId(formId);
        }
        if (form == null) {
            return null;
        }
        FormRoot root = new FormRoot(form.number);
        add(root, form.items);
        return root;
    }

    private static void add(Container container, List<Forms.Control> items) {
        for (Forms.Control item : items) {
            LocaleString name = item.name == null ? null : new LocaleString(item.name);
            Control control;
            if (item.isContainer() || "entry".equals(item.type)) {
                Container child = new Container(item.key);
                add(child, item.items);
                control = child;
            } else if (item.isField()) {
                control = new FieldEdit(item.key, name);
            } else if ("attachmentpanel".equals(item.type)) {
                control = new AttachmentPanel(item.key, name);
            } else {
                control = new Control(item.key);
            }
            container.getItems().add(control);
        }
    }
}
