/*
 * Resolves a service type or its simple name to an implementation class name through a fixed
 * static map, then returns the singleton that TypesContainer gets or registers for that class
 * name; unknown names throw a RuntimeException with a localized message.
 */
package kd.hrmp.hric.servicehelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 *  服务工厂
 */
public class ServiceFactory {
    /**
     * 服务映射实现
     */
    private static Map<String, String> serviceMap = new HashMap<>();
    static {
        // Keys are simple names with no package, because getService(Class) looks up by
        // clazz.getSimpleName().
        serviceMap.put("IInitMidTableService", "kd.hrmp.hric.mservice.InitMidTableServiceImpl");
        serviceMap.put("IInitTaskService", "kd.hrmp.hric.mservice.InitTaskServiceImpl");
        serviceMap.put("IInitParamConfigService", "kd.hrmp.hric.mservice.InitParamConfigServiceImpl");
        serviceMap.put("IAnnexTestService", "kd.hrmp.hric.mservice.AnnexTestServiceImpl");
        serviceMap.put("IInitBizParamsService", "kd.hrmp.hric.mservice.InitBizParamsServiceImpl");
        serviceMap.put("CooperativeModeService", "kd.hrmp.hric.mservice.CooperativeModeService");
    }

    public static <T> T getService(Class<T> clazz) {
        // Only the simple name is used, so types with the same simple name in different packages
        // resolve to the same implementation.
        return (T) getService(clazz.getSimpleName());
    }

    /**
     * 根据 服务名 获取服务实现
     *
     * @param serviceName 服务名
     * @return 服务实现
     */
    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // A missing mapping fails here with the service name in the message, before any class
        // lookup.
        if (className == null) {
            throw new RuntimeException(String.format(Locale.ROOT,
                    ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "hrmp-hric-servicehelper", new Object[0]), serviceName));
        }
        // The implementation is named only as a string, so it is looked up at runtime, not linked
        // at compile time.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
