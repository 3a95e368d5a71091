/*
 * Exposes the cooperative-mode domain operations to other applications by forwarding each call to
 * the ICooperativeDomainService obtained from ServiceFactory. The class implements that same
 * interface, so callers see identical signatures and results.
 */
package kd.hrmp.hric.mservice;

import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.ICooperativeDomainService;

/**
 * 协同模式服务（供其他应用调用）：转交协同领域服务
 */
public class CooperativeModeService implements ICooperativeDomainService {

    private final ICooperativeDomainService cooperativeDomainService =
        ServiceFactory.getService(ICooperativeDomainService.class);

    @Override
    public boolean getParameterBoolean() {
        return cooperativeDomainService.getParameterBoolean();
    }

    @Override
    public boolean saveSystemParameter(boolean optionValue) {
        return cooperativeDomainService.saveSystemParameter(optionValue);
    }

    @Override
    public void initCooperative() {
        cooperativeDomainService.initCooperative();
    }
}
