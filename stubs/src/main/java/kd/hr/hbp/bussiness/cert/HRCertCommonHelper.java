// Stand-in of the platform class kd.hr.hbp.bussiness.cert.HRCertCommonHelper: licence certificate queries; holds no certificate, so it always refuses.
package kd.hr.hbp.bussiness.cert;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import standin.Recorder;

public final class HRCertCommonHelper {

    private HRCertCommonHelper() {
    }

    /** The licensed headcount of the application: no certificate is held, so 0. */
    public static int getTotalCount(String appId) {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("check", "getTotalCount");
        detail.put("appId", appId);
        detail.put("totalCount", 0);
        Recorder.record("licence", detail);
        return 0;
    }

    /** Checks a headcount against the certificate: no certificate is held, so the check is refused. */
    public static Map<String, String> verifyCertCount(String appId, String entityNumber, int count) {
        Map<String, String> result = new LinkedHashMap<>();
        result.put("success", "false");
        result.put("message", "no licence certificate for " + appId + ": " + count + " " + entityNumber
                + " rows, 0 licensed");
        Map<String, Object> detail = new LinkedHashMap<>(result);
        detail.put("check", "verifyCertCount");
        Recorder.record("licence", detail);
        return result;
    }

    /** The licence notice form of the given type, showing the message. */
    public static FormShowParameter getFormShowParameter(String noticeType, String caption, String message) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbp_certnotice");
        parameter.setCaption(caption);
        parameter.setCustomParam("noticetype", noticeType);
        parameter.setCustomParam("message", message);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
