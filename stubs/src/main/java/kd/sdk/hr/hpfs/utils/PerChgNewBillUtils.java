// Stand-in of the platform class kd.sdk.hr.hpfs.utils.PerChgNewBillUtils: adds a status code to a bill's perchgstatus.
package kd.sdk.hr.hpfs.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PerChgNewBillUtils {

    /** Adds the code to the bill's perchgstatus (",a,b,") unless it is there; nothing is saved. */
    public static void setPerChgStatusToDy(DynamicObject bill, String code) {
        List<String> codes = PerChgStatusUtils.getStatus(bill);
        if (!codes.contains(code)) {
            codes.add(code);
        }
        bill.set("perchgstatus", "," + String.join(",", codes) + ",");
    }
}
