// Stand-in internals: the forms declared in the metadata files (the optional "form" section of an entity).
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Shape of the "form" section (all optional except "key" on a control):
 * <pre>
 * "form": {
 *   "id": "FORMID01",                 // form metadata id; default: the entity number
 *   "items": [                        // top-level controls, in order
 *     {"key": "name", "name": "Full name"},                 // a field control (type "field" is the default)
 *     {"key": "tabap", "type": "container", "items": [...]}, // a container and its child controls
 *     {"key": "attachmentpanel", "type": "attachmentpanel", "name": "Files"}  // any other control type
 *   ]
 * }
 * </pre>
 * "name" is the label the form shows (absent: the control has no name); a control with "items" and no "type"
 * is a container.
 */
public final class Forms {

    private Forms() {
    }

    public static final class Control {
        public String key;
        public String name;
        public String type;
        public final List<Control> items = new ArrayList<>();

        public boolean isContainer() {
            return "container".equals(type);
        }

        public boolean isField() {
            return "field".equals(type);
        }
    }

    public static final class Form {
        public String id;
        public String number;
        public final List<Control> items = new ArrayList<>();

        /** Every control of the form, each container before its children, in document order. */
        public List<Control> all() {
            List<Control> all = new ArrayList<>();
            collect(items, all);
            return all;
        }

        private static void collect(List<Control> controls, List<Control> all) {
            for (Control control : controls) {
                all.add(control);
                collect(control.items, all);
            }
        }
    }

    /** The form of an entity number, or null when its metadata has no form section. */
    public static Form byNumber(String number) {
        Meta.EntityMeta meta = Meta.entity(number);
        if (meta == null || meta.raw == null || meta.raw.getJSONObject("form") == null) {
            return null;
        }
        JSONObject json = meta.raw.getJSONObject("form");
        Form form = new Form();
        form.number = meta.number;
        form.id = json.getString("id") == null ? meta.number : json.getString("id");
        form.items.addAll(controls(json.getJSONArray("items")));
        return form;
    }

    /** The form with the given form id, or null. */
    public static Form byId(String id) {
        for (Meta.EntityMeta meta : Meta.entities()) {
            Form form = byNumber(meta.number);
            if (form != null && form.id.equals(id)) {
                return form;
            }
        }
        return null;
    }

    private static List<Control> controls(JSONArray items) {
        if (items == null) {
            return Collections.emptyList();
        }
        List<Control> controls = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            Control control = new Control();
            control.key = item.getString("key");
            control.name = item.getString("name");
            control.items.addAll(controls(item.getJSONArray("items")));
            control.type = item.getString("type") != null ? item.getString("type")
                    : item.containsKey("items") ? "container" : "field";
            controls.add(control);
        }
        return controls;
    }
}
