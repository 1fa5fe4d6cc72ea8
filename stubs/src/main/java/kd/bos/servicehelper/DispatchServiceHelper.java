// Stand-in of the platform class kd.bos.servicehelper.DispatchServiceHelper: calls another application's service; the stand-in services of standin.svc answer (an unknown one is an error).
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
