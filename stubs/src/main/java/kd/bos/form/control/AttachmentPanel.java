// Stand-in of the platform class kd.bos.form.control.AttachmentPanel: an attachment panel control with its label.
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class AttachmentPanel extends Control {
    private final LocaleString name;

    public AttachmentPanel(String key, LocaleString name) {
        super(key);
        this.name = name;
    }

    /** The label, or null when the control has none. */
    public LocaleString getName() {
        return name;
    }
}
