/*
 * Looks up a business parameter value by its number. It forwards the number to the domain service
 * fetched once per instance and returns that service's result unchanged as an Object.
 */
package kd.hrmp.hric.mservice;

import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.IInitBizParamsDomainService;

/**
 * 业务参数服务实现：转交业务参数领域服务
 */
public class InitBizParamsServiceImpl implements IInitBizParamsService {

    private final IInitBizParamsDomainService initBizParamsDomainService =
        ServiceFactory.getService(IInitBizParamsDomainService.class);

    @Override
    public Object getValueByNumber(String number) {
        return initBizParamsDomainService.getValueByNumber(number);
    }
}
