// Host platform stand-in (kd.bos): calls a method of a service of an app, as a remote call would.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        try {
            Object service = Class.forName("kd." + cloudId + "." + appId + ".servicehelper.ServiceFactory")
                    .getMethod("getService", String.class).invoke(null, serviceName);
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length && !m.isBridge()) {
                    return m.invoke(service, params);
                }
            }
            throw new KDBizException(serviceName + "." + methodName + "/" + params.length + " not found");
        } catch (InvocationTargetException e) {
            throw DispatchServiceHelper.<RuntimeException>rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.toString());
        }
    }

    /** Rethrows the real exception of the called method, checked or not. */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E rethrow(Throwable t) throws E {
        throw (E) t;
    }
}
