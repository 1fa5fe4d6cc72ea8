// Stand-in of the platform class kd.sdk.hr.hpfs.business.utils.AttachmentUtils: attachment panel rows (bos_attachment) of entity objects.
package kd.sdk.hr.hpfs.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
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
}
