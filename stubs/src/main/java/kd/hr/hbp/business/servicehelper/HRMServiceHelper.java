// Stand-in of the platform class kd.hr.hbp.business.servicehelper.HRMServiceHelper: calls another HR application's service, answered by standin.svc (an unknown service is an error).
package kd.hr.hbp.business.servicehelper;

import standin.Services;

public class HRMServiceHelper {

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object... params) {
        return Services.invoke(appId, serviceName, methodName, params);
    }

    public static Object invokeHRService(String appId, String serviceName, String methodName, Object... params) {
        return Services.invoke(appId, serviceName, methodName, params);
    }
}
