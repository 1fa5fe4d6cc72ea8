// Stand-in of the platform class kd.bos.entity.BOSRuntime: whether an app is one of the platform's own (bos_devportal_bizapp.bosapp).
package kd.bos.entity;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BOSRuntime {

    public static boolean isBOSApp(String appId) {
        return new HRBaseServiceHelper("bos_devportal_bizapp").isExists(new QFilter[]{
                new QFilter("number", "=", appId), new QFilter("bosapp", "=", Boolean.TRUE)});
    }
}
