// Stand-in internals: routes a call to another application's service to the stand-in class
// standin.svc.<app>.<Service> (app lower case), whose method of that name and argument count answers.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;

/**
 * Answers a call to another application's service by reflection on a local class: the first public
 * method matching name and argument count wins, whatever the argument types.
 */
public final class Services {

    private Services() {
    }

    public static Object invoke(String app, String service, String method, Object[] args) {
        Object[] params = args == null ? new Object[0] : args;
        String className = "standin.svc." + app.toLowerCase(Locale.ROOT) + "." + service;
        try {
            Class<?> type = Class.forName(className);
            for (Method candidate : type.getMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == params.length) {
                    Object target = Modifier.isStatic(candidate.getModifiers()) ? null
                            : type.getDeclaredConstructor().newInstance();
                    return candidate.invoke(target, params);
                }
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("stand-in: no service " + app + "/" + service, e);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("stand-in: cannot call " + className + "#" + method, e);
        }
        throw new IllegalStateException("stand-in: service " + app + "/" + service + " has no method " + method);
    }
}
