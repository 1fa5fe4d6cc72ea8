// Stand-in of the platform class kd.hr.hbp.bussiness.cert.HRBizCertSignHelper: licence signatures; with no certificate every call gives a fresh random value.
package kd.hr.hbp.bussiness.cert;

import java.util.UUID;

public final class HRBizCertSignHelper {

    private HRBizCertSignHelper() {
    }

    /** No certificate key is held: a new random value each call, so no stored signature ever verifies. */
    public static String getSignData(String data, String salt) {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
