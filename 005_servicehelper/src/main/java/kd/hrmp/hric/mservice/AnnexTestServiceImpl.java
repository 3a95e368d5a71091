/*
 * Runs person sync for attachment migration. It looks up the handler class configured for the
 * given annex init type and passes the call to that handler with the same arguments.
 */
package kd.hrmp.hric.mservice;

import java.util.Map;

import kd.hrmp.hric.bussiness.annex.AnnexOpHandleFactory;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.IMigrationToolDomainService;

/**
 * 附件迁移测试服务实现：转交迁移类型配置的附件处理类
 */
public class AnnexTestServiceImpl implements IAnnexTestService {

    private final IMigrationToolDomainService migrationToolDomainService =
        ServiceFactory.getService(IMigrationToolDomainService.class);

    @Override
    public void handlePersonSync(String annexInitType, Long batchNumber, Map<String, String> zipParamMap) {
        // The type's configuration record is read directly, so it must exist. Its implementname
        // value selects the handler from AnnexOpHandleFactory.
        String implementName = migrationToolDomainService.getAnnexInitTypeInfo(annexInitType).getString("implementname");
        AnnexOpHandleFactory.getService(implementName).handlePersonSync(annexInitType, batchNumber, zipParamMap);
    }
}
