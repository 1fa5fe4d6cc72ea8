// Stand-in internals: the ai/cvp service OcrService; holds no OCR licence, so it always refuses.
package standin.svc.cvp;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.Recorder;

public class OcrService {

    public boolean checkCVPLicense() {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("check", "checkCVPLicense");
        detail.put("licensed", false);
        Recorder.record("licence", detail);
        return false;
    }
}
