// Stand-in of the platform class kd.sdk.hr.hpfs.business.utils.AttachmentUtils: attachment panel rows (bos_attachment) of entity objects.
package kd.sdk.hr.hpfs.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AttachmentUtils {

    /**
     * The attachments of the objects (finterid) on the panels (fattachmentpanel), keyed by object id;
     * a form id, when given, also limits them to that entity (fbilltype).
     */
    public static Map<String, List<DynamicObject>> getAttachmentPanelData(String formId, Set<String> ids, Set<String> panelKeys) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("finterid", "in", ids));
        filters.add(new QFilter("fattachmentpanel", "in", panelKeys));
        if (formId != null) {
            filters.add(new QFilter("fbilltype", "=", formId));
        }
        Map<String, List<DynamicObject>> result = new HashMap<>(16);
        for (DynamicObject row : new HRBaseServiceHelper("bos_attachment").loadDynamicObjectArray(filters.toArray(new QFilter[0]))) {
            result.computeIfAbsent(row.getString("finterid"), key -> new ArrayList<>()).add(row);
        }
        return result;
    }

    /** A new, unsaved attachment row with the source's file on the target object's panel. */
    public static DynamicObject copySourceAttachmentToTargetAttachment(DynamicObject src, String tarEntityId, String tarEntityNum,
            String tarPanelKey) {
        DynamicObject target = new HRBaseServiceHelper("bos_attachment").generateEmptyDynamicObject();
        target.set("fattachmentname", src.getString("fattachmentname"));
        target.set("furl", src.getString("furl"));
        target.set("finterid", tarEntityId);
        target.set("fbilltype", tarEntityNum);
        target.set("fattachmentpanel", tarPanelKey);
        return target;
    }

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
