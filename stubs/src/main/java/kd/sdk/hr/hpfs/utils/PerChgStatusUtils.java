// Stand-in of the platform class kd.sdk.hr.hpfs.utils.PerChgStatusUtils: reads a bill's multi-value perchgstatus (",a,b,").
package kd.sdk.hr.hpfs.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PerChgStatusUtils {

    /** The status codes the bill's perchgstatus holds, in order. */
    public static List<String> getStatus(DynamicObject bill) {
        List<String> codes = new ArrayList<>();
        String value = bill.getString("perchgstatus");
        if (value != null) {
            for (String code : value.split(",")) {
                if (!code.trim().isEmpty()) {
                    codes.add(code.trim());
                }
            }
        }
        return codes;
    }
}
