// Stand-in of the platform class kd.sdk.hr.hpfs.business.utils.AttachmentUtils: attachment panel rows (bos_attachment) of entity objects.
package kd.sdk.hr.hpfs.business.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormMetadataCache;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;

public class AttachmentUtils {

    /** Key to label of every attachment panel of the form (label "" when it has none); empty for an unknown form. */
    public static Map<String, String> getAttachmentPanelKeyNameMapByFormId(String formId) {
        Map<String, String> panels = new LinkedHashMap<>();
        FormRoot root = FormMetadataCache.getRootControl(formId);
        if (root == null) {
            return panels;
        }
        List<Control> controls = new ArrayList<>(root.getItems());
        for (int i = 0; i < controls.size(); i++) {
            Control control = controls.get(i);
            if (control instanceof Container) {
                controls.addAll(((Container) control).getItems());
            } else if (control instanceof AttachmentPanel) {
                AttachmentPanel panel = (AttachmentPanel) control;
                panels.put(panel.getKey(), panel.getName() == null ? "" : panel.getName().getLocaleValue());
            }
        }
        return panels;
    }
}
