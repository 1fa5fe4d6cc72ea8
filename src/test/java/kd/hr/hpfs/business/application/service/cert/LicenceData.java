package kd.hr.hpfs.business.application.service.cert;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The licence tests' data (src/test/resources/cert/licence-data.json): global persons 101-103;
 * employees 1001 and 1002 of 101, 1003 of 102, 1004 of 103; qualifying relations 5001 (1001) and
 * 5003 (1003); relation 5004 (1004) fails only the hired join.
 */
public final class LicenceData {

    private LicenceData() {
    }

    public static JSONObject base() {
        try (InputStream in = LicenceData.class.getResourceAsStream("/cert/licence-data.json")) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
