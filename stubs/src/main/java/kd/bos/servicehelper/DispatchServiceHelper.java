// Stand-in of the platform class kd.bos.servicehelper.DispatchServiceHelper: calls a service of another application;
// here the stand-in services of standin.svc answer (an unknown service is an error).
package kd.bos.servicehelper;

import standin.Services;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        return Services.invoke(appId, serviceName, methodName, params);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        return Services.invoke(appId, serviceName, methodName, params);
    }
}
