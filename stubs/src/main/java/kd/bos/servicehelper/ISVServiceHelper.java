// Stand-in of the platform class kd.bos.servicehelper.ISVServiceHelper: the developer (ISV) identity, handed on to ISVService.
package kd.bos.servicehelper;

import kd.bos.isv.ISVService;

public class ISVServiceHelper {

    public static ISVService.ISVInfo getISVInfo() {
        return ISVService.getISVInfo();
    }
}
