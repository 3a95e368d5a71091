/*
 * Stand-in for the platform class kd.bos.dataentity.TypesContainer, written from this project's callers.
 */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Creates plug-in and service instances by class name; singletons are kept per name. */
public class TypesContainer {

    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    public static Object createInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className + ": " + e, e);
        }
    }

    public static Object getOrRegisterSingletonInstance(String className) {
        Object instance = SINGLETONS.get(className);
        if (instance == null) {
            instance = createInstance(className);
            Object earlier = SINGLETONS.putIfAbsent(className, instance);
            if (earlier != null) {
                instance = earlier;
            }
        }
        return instance;
    }
}
