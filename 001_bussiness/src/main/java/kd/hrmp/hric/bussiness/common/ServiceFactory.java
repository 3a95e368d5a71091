/*
 * Resolves a service interface to one implementation by looking up the interface's simple name in
 * a static table of fully qualified class names. The instance itself comes from
 * TypesContainer.getOrRegisterSingletonInstance, which is given that class name. The table is
 * filled once in the static initializer and only read afterwards. getService(Class) reduces the
 * type to its simple name and delegates to getService(String), so both share the same lookup and
 * the same failure when a name has no entry.
 */
package kd.hrmp.hric.bussiness.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * 服务工厂：按接口取其唯一实现（单例，首次使用时创建）
 */
public class ServiceFactory {
    /**
     * 服务映射实现
     */
    private static Map<String, String> serviceMap = new HashMap<>();
    static {
        // Keys are simple interface names without a package, so the table cannot tell apart two
        // interfaces that share a simple name. Values are class names as plain strings, so a moved
        // or renamed implementation class is not caught when compiling; it only fails when a
        // caller first requests it.
        serviceMap.put("IAnnexErrorDataEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.AnnexErrorDataEntityServiceImpl");
        serviceMap.put("IAttachmentDataService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.AttachmentDataServiceImpl");
        serviceMap.put("IBaseImplEntryEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.BaseImplEntryEntityServiceImpl");
        serviceMap.put("IContractAnnexEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.ContractAnnexEntityServiceImpl");
        serviceMap.put("ICooperativeEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.CooperativeEntityServiceImpl");
        serviceMap.put("IDataClearEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.DataClearEntityServiceImpl");
        // The value is the exact class name and is not derived from the key. Entries like this
        // one, whose class has no Impl suffix, must be kept exactly as written.
        serviceMap.put("IDataClearLogEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.DataClearLogEntityService");
        serviceMap.put("IDataClearLogEntryEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.DataClearLogEntryEntityServiceImpl");
        serviceMap.put("IDataClearStrategyEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.DataClearStrategyEntityService");
        serviceMap.put("IDataFixSceneEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.DataFixSceneEntityServiceImpl");
        serviceMap.put("IDataFixSqlGenEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.DataFixSqlGenEntityServiceImpl");
        serviceMap.put("IDataFixToolEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.DataFixToolEntityServiceImpl");
        serviceMap.put("IExecTaskEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.ExecTaskEntityServiceImpl");
        serviceMap.put("IImplInitLogEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.ImplInitLogEntityServiceImpl");
        serviceMap.put("IImplItemEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.ImplItemEntityServiceImpl");
        serviceMap.put("IInitAsyncTaskEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.InitAsyncTaskEntityServiceImpl");
        serviceMap.put("IInitBizParamsEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.InitBizParamsEntityServiceImpl");
        serviceMap.put("IInitPlanEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.InitPlanEntityServiceImpl");
        serviceMap.put("IInitTaskEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.InitTaskEntityServiceImpl");
        serviceMap.put("IInitTempEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.InitTempEntityServiceImpl");
        serviceMap.put("IMicConfigEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.MicConfigEntityServiceImpl");
        serviceMap.put("IMidTableEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.MidTableEntityServiceImpl");
        serviceMap.put("IPTplPlanEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.PTplPlanEntityServiceImpl");
        serviceMap.put("IPersonHeadPicEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.PersonHeadPicEntityServiceImpl");
        serviceMap.put("IPlanTempBaseEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.PlanTempBaseEntityServiceImpl");
        serviceMap.put("IPlanTemplateEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.PlanTemplateEntityServiceImpl");
        serviceMap.put("IPromptboxEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.PromptboxEntityServiceImpl");
        serviceMap.put("ISourceSysEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.SourceSysEntityServiceImpl");
        serviceMap.put("IVerRecordEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.VerRecordEntityServiceImpl");
        serviceMap.put("MigrationToolEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.init.impl.MigrationToolEntityServiceImpl");
        // Entries from here to the next group map entity services kept in the ext.impl package.
        // The entries after them map domain services in domain.init.impl.
        serviceMap.put("IDataRuleEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.ext.impl.DataRuleEntityServiceImpl");
        serviceMap.put("IInitMetadataEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.ext.impl.InitMetadataEntityServiceImpl");
        serviceMap.put("IOpenApiEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.ext.impl.OpenApiEntityServiceImpl");
        serviceMap.put("ISchScheduleEntityService", "kd.hrmp.hric.bussiness.domain.entityservice.ext.impl.SchScheduleEntityServiceImpl");
        serviceMap.put("IAnnexErrorDataDomainService", "kd.hrmp.hric.bussiness.domain.init.impl.AnnexErrorDataDomainServiceImpl");
        serviceMap.put("IBaseConfigDomainService", "kd.hrmp.hric.bussiness.domain.init.impl.BaseConfigDomainServiceImpl");
        serviceMap.put("IContractAnnexDomainService", "kd.hrmp.hric.bussiness.domain.init.impl.ContractAnnexDomainServiceImpl");
        serviceMap.put("ICooperativeDomainService", "kd.hrmp.hric.bussiness.domain.init.impl.CooperativeDomainServiceImpl");
        serviceMap.put("IDataFixSceneDomainService", "kd.hrmp.hric.bussiness.domain.init.impl.DataFixSceneDomainServiceImpl");
        serviceMap.put("IImplInitLogDomainService", "kd.hrmp.hric.bussiness.domain.init.impl.ImplInitLogDomainServiceImpl");
        serviceMap.put("IImplItemDomainService", "kd.hrmp.hric.bussiness.domain.init.impl.ImplItemDomainServiceImpl");
        serviceMap.put("IInitPlanDomainService", "kd.hrmp.hric.bussiness.domain.init.impl.InitPlanDomainServiceImpl");
        serviceMap.put("IInitTaskDomainService", "kd.hrmp.hric.bussiness.domain.init.impl.InitTaskDomainServiceImpl");
        serviceMap.put("IMidTableDomainService", "kd.hrmp.hric.bussiness.domain.init.impl.MidTableDomainServiceImpl");
        serviceMap.put("IMigrationToolDomainService", "kd.hrmp.hric.bussiness.domain.init.impl.MigrationToolDomainServiceImpl");
        serviceMap.put("IPTplPlanDomainService", "kd.hrmp.hric.bussiness.domain.init.impl.PTplPlanDomainServiceImpl");
        serviceMap.put("IPersonHeadPicDomainService", "kd.hrmp.hric.bussiness.domain.init.impl.PersonHeadPicDomainServiceImpl");
        serviceMap.put("IPlanTemplateDomainService", "kd.hrmp.hric.bussiness.domain.init.impl.PlanTemplateDomainServiceImpl");
        serviceMap.put("IPromptboxDomainService", "kd.hrmp.hric.bussiness.domain.init.impl.PromptboxDomainServiceImpl");
        serviceMap.put("ISystemParamDomainService", "kd.hrmp.hric.bussiness.domain.init.impl.SystemParamDomainServiceImpl");
        serviceMap.put("IAsyncTaskDomainService", "kd.hrmp.hric.bussiness.domain.init.impl.AsyncTaskDomainServiceImpl");
        serviceMap.put("IDataClearDomainService", "kd.hrmp.hric.bussiness.domain.init.impl.DataClearDomainService");
        serviceMap.put("IInitBizParamsDomainService", "kd.hrmp.hric.bussiness.domain.init.impl.InitBizParamsDomainServiceImpl");
        serviceMap.put("IInitTemplateDomainService", "kd.hrmp.hric.bussiness.domain.init.impl.InitTemplateDomainServiceImpl");
    }

    /**
     * The cast to T is unchecked. If an entry names a class that does not implement T, the
     * ClassCastException appears at the caller's assignment, not here. Example:
     * getService(IMidTableDomainService.class) looks up "IMidTableDomainService" and returns the
     * instance for MidTableDomainServiceImpl.
     */
    public static <T> T getService(Class<T> clazz) {
        return (T) getService(clazz.getSimpleName());
    }

    /**
     * 根据 服务名 获取服务实现
     *
     * @param serviceName 服务名
     * @return 服务实现
     */
    public static Object getService(String serviceName) {
        // HashMap.get returns null both for an unknown name and for a null serviceName, so both
        // cases end in the RuntimeException below.
        String className = serviceMap.get(serviceName);
        if (className == null) {
            // The localized message template is filled in with the requested name. Locale.ROOT
            // keeps the formatting independent of the server's default locale.
            throw new RuntimeException(String.format(Locale.ROOT,
                    ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "hrmp-hric-business", new Object[0]), serviceName));
        }
        // The same class name is passed every time a service is requested, so repeated calls go
        // through the same TypesContainer registration for that class.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
