/*
 * Stand-in for the platform class kd.bos.servicehelper.DispatchServiceHelper, written from this project's callers.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

/**
 * Calls a service that another app publishes (cloud, app, service name, method). The platform
 * routes the call to the app's micro-service; in the stand-in every app runs in this process, so
 * the services are objects registered here (by the shell or the stand-in of that app) and the call
 * is a plain reflective method call.
 */
public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        // the stand-ins of the other HR apps publish their services
        kd.bos.standin.HostServices.deploy();
    }

    private static String key(String cloudId, String appId, String serviceName) {
        return cloudId + "/" + appId + "/" + serviceName;
    }

    /** Publishes a service of an app (the stand-in's part of deploying that app). */
    public static void register(String cloudId, String appId, String serviceName, Object service) {
        SERVICES.put(key(cloudId, appId, serviceName), service);
    }

    /** Calls a method of an app's business service and returns its result. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... args) {
        Object service = SERVICES.get(key(cloudId, appId, serviceName));
        if (service == null) {
            throw new KDBizException("No service \"" + serviceName + "\" of app \"" + appId + "\" (cloud \""
                + cloudId + "\") is deployed.");
        }
        Object[] params = args == null ? new Object[0] : args;
        Method method = findMethod(service.getClass(), methodName, params);
        if (method == null) {
            throw new KDBizException("Service \"" + serviceName + "\" has no method \"" + methodName + "\" for "
                + params.length + " arguments.");
        }
        try {
            if (!method.isAccessible()) {
                method.setAccessible(true);
            }
            return method.invoke(service, params);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new KDBizException("Service \"" + serviceName + "." + methodName + "\" failed: " + cause);
        } catch (IllegalAccessException e) {
            throw new KDBizException("Service \"" + serviceName + "." + methodName + "\" is not callable: "
                + e.getMessage());
        }
    }

    /**
     * Calls a method of a service that an ISV publishes, found by its factory's qualified prefix, the
     * app and the service name (registered like the business services, with the prefix as the cloud).
     */
    public static Object invokeService(String factoryQualifiedPrefix, String appId, String serviceName,
                                       String methodName, Object... args) {
        return invokeBizService(factoryQualifiedPrefix, appId, serviceName, methodName, args);
    }

    private static Method findMethod(Class<?> type, String name, Object[] args) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && accepts(method.getParameterTypes(), args)) {
                return method;
            }
        }
        return null;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                return false;
            }
            if (args[i] == null && types[i].isPrimitive()) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }
}
