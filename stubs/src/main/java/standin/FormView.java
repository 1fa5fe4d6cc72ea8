// Stand-in internals: an in-memory form view; shown forms are recorded for the start to print.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class FormView implements IFormView {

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
}
