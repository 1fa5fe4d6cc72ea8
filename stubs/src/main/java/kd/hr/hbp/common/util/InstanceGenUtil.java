// Stand-in of the platform class kd.hr.hbp.common.util.InstanceGenUtil: one lazily made instance per class.
package kd.hr.hbp.common.util;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class InstanceGenUtil {

    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    private InstanceGenUtil() {
    }

    public static Object getSingletonInstance(Class<?> clazz) {
        return INSTANCES.computeIfAbsent(clazz, InstanceGenUtil::newInstance);
    }

    private static Object newInstance(Class<?> clazz) {
        try {
            Constructor<?> ctor = clazz.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + clazz.getName(), e);
        }
    }
}
