/*
 * Stand-in for the host platform's service dispatcher: calls the named method of service NAME of
 * app APP in cloud CLOUD, found as the class kd.CLOUD.APP.service.NAME under stubs/.
 */
package kd.bos.servicehelper;

import java.lang.reflect.Method;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        try {
            Class<?> service = Class.forName("kd." + cloudId + "." + appId + ".service." + serviceName);
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service.getDeclaredConstructor().newInstance(), params);
                }
            }
            throw new IllegalArgumentException("no method " + methodName + " in service " + serviceName);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("service " + serviceName + " failed", e);
        }
    }
}
