// Stand-in internals: an in-memory form view; shown forms are recorded for the start to print.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class FormView implements IFormView {
    private final Model model = new Model();
    private final FormShowParameter formShowParameter = new FormShowParameter();

    public FormView() {
    }

    /**
     * A view seeded from JSON: "entity" and "data" (the page object, entries as arrays of rows),
     * "currentRows" (entry key to row index), and "customParams".
     */
    public FormView(JSONObject seed) {
        if (seed.containsKey("entity")) {
            JSONObject data = seed.getJSONObject("data");
            model.dataEntity = Host.build(seed.getString("entity"), data == null ? new JSONObject() : data);
        }
        if (seed.containsKey("currentRows")) {
            seed.getJSONObject("currentRows").forEach((key, row) -> model.currentRows.put(key, ((Number) row).intValue()));
        }
        if (seed.containsKey("customParams")) {
            formShowParameter.setCustomParams(seed.getJSONObject("customParams"));
        }
    }

    /**
     * Only records the form's id, caption, open style, custom parameters and close callback for
     * the output. Unlike the platform's view, nothing here opens the form on the client or calls
     * its close callback.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("formId", parameter.getFormId());
        detail.put("caption", parameter.getCaption());
        detail.put("showType", parameter.getOpenStyle().getShowType());
        detail.put("targetKey", parameter.getOpenStyle().getTargetKey());
        detail.put("customParams", parameter.getCustomParams());
        if (parameter.getCloseCallBack() != null) {
            detail.put("closeCallBack", parameter.getCloseCallBack().getClassName() + "/" + parameter.getCloseCallBack().getActionId());
        }
        Recorder.record("form", detail);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    private static final class Model implements IDataModel {
        private DynamicObject dataEntity;
        private final Map<String, Integer> currentRows = new LinkedHashMap<>();

        @Override
        public DynamicObject getDataEntity() {
            return dataEntity;
        }

        @Override
        public DynamicObjectCollection getEntryEntity(String entryKey) {
            DynamicObjectType type = dataEntity.getDataEntityType();
            if (type.getEntryType(entryKey) != null) {
                return dataEntity.getDynamicObjectCollection(entryKey);
            }
            for (DynamicObjectType entryType : type.entryTypes()) {
                if (entryType.getEntryType(entryKey) != null) {
                    DynamicObjectCollection parents = dataEntity.getDynamicObjectCollection(entryType.getName());
                    int row = getEntryCurrentRowIndex(entryType.getName());
                    if (row >= 0 && row < parents.size()) {
                        return parents.get(row).getDynamicObjectCollection(entryKey);
                    }
                    return new DynamicObjectCollection(entryType.getEntryType(entryKey));
                }
            }
            throw new IllegalArgumentException("entry '" + entryKey + "' does not exist on " + type.getName());
        }

        @Override
        public void deleteEntryData(String entryKey) {
            getEntryEntity(entryKey).clear();
        }

        /** The seeded current row; else the first row when the entry has rows, -1 when it has none. */
        @Override
        public int getEntryCurrentRowIndex(String entryKey) {
            // The platform's model reports the row the user has focused in the entry grid. This
            // stub has no focus, so an entry that the seed does not set falls back to its first
            // row.
            if (currentRows.containsKey(entryKey)) {
                return currentRows.get(entryKey);
            }
            DynamicObjectType type = dataEntity.getDataEntityType();
            if (type.getEntryType(entryKey) != null) {
                return dataEntity.getDynamicObjectCollection(entryKey).isEmpty() ? -1 : 0;
            }
            return -1;
        }
    }
}
