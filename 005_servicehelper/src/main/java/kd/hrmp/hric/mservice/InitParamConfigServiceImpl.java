/*
 * Reads a base configuration value by key, passing the key to the base config domain service and
 * returning its string as is.
 */
package kd.hrmp.hric.mservice;

import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.IBaseConfigDomainService;

/**
 * 初始化参数配置服务实现：转交基础参数配置领域服务
 */
public class InitParamConfigServiceImpl implements IInitParamConfigService {

    private final IBaseConfigDomainService baseConfigDomainService = ServiceFactory.getService(IBaseConfigDomainService.class);

    @Override
    public String get(String key) {
        return baseConfigDomainService.get(key);
    }
}
