/*
 * Maintains records of the openapi_scriptapi entity by deleting them by number and saving lists of
 * them through the platform save operation. Each write runs in its own new transaction, which is
 * marked for rollback when the write throws. Before a delete, the ids of the matching records are
 * used to evict locally cached API models and ACL models.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.ext.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.base.util.LocalCacheUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.ext.IOpenApiEntityService;
import kd.hrmp.hric.common.exception.KDHricException;

public class OpenApiEntityServiceImpl extends AbstractBaseEntityService implements IOpenApiEntityService {
    private static Log LOG = LogFactory.getLog(OpenApiEntityServiceImpl.class);

    public OpenApiEntityServiceImpl() {
        super("openapi_scriptapi");
    }

    @Override
    public DynamicObject generateEmptyDynamicObject() {
        return super.generateEmptyDynamicObject();
    }

    @Override
    public DynamicObject generateEmptyEntryDynamicObject(String entryEntity) {
        return hrBaseServiceHelper.generateEmptyEntryDynamicObject(entryEntity);
    }

    @Override
    public void deleteByNumberSet(Set<String> numberSet) {
        // A new transaction keeps the cache eviction and the delete apart from any caller
        // transaction. The finally block closes it after the try block, whether or not the delete
        // succeeds.
        TXHandle txHandle = TX.requiresNew();
        DynamicObject[] openApiArray = this.query("id", new QFilter[]{new QFilter("number", "in", numberSet)});
        List<Long> idList = Arrays.stream(openApiArray).map(openApi -> openApi.getLong("id")).collect(Collectors.toList());
        try {
            // Caches are cleared before the delete, while the ids are still known. On any failure
            // the transaction is marked for rollback and the exception is rethrown.
            this.clearCache(idList);
            DeleteServiceHelper.delete(this.entityNumber, new QFilter[]{new QFilter("number", "in", numberSet)});
        } catch (Exception ex) {
            txHandle.markRollback();
            LOG.error("openApi delete error", ex);
            throw ex;
        } finally {
            txHandle.close();
        }
    }

    @Override
    public boolean opSave(List<DynamicObject> openApiDyList) {
        OperateOption option = OperateOption.create();
        // The save operation receives the ishasright variable set to the string true.
        option.setVariableValue("ishasright", Boolean.TRUE.toString());
        OperationResult operationResult;
        TXHandle txHandle = TX.requiresNew();

        try {
            operationResult = OperationServiceHelper.executeOperate("save", this.entityNumber, openApiDyList.toArray(new DynamicObject[0]), option);
        } catch (Exception ex) {
            txHandle.markRollback();
            LOG.error("openApi opSave error", ex);
            return false;
        } finally {
            txHandle.close();
        }
        // A save that finishes but reports failure throws instead of returning false, so false
        // comes only from an exception inside the save. For example, a blank result message falls
        // back to the localized default text.
        if (!operationResult.isSuccess()) {
            throw new KDHricException(StringUtils.isNotBlank(operationResult.getMessage()) ? operationResult.getMessage() : ResManager.loadKDString("发布OpenApi失败", "OpenApiEntityServiceImpl_0", "hrmp-hric-business", new Object[0]));
        }
        return operationResult.isSuccess();
    }

    /**
     * Returns at once for an empty id list. Otherwise it clears the apiserviceId cache, then loads
     * openapi_apilist rows with the same ids and drops the API model and ACL entries keyed by each
     * row's urlformat.
     */
    private void clearCache(List<Long> idList) {
        if (idList.isEmpty()) {
            return;
        }
        LocalCacheUtil.clear("apiserviceId");
        DynamicObject[] openApiArray = BusinessDataServiceHelper.load("openapi_apilist", "urlformat", (new QFilter("id", "in", idList)).toArray());
        if (openApiArray != null && openApiArray.length > 0) {
            for (DynamicObject dy : openApiArray) {
                LocalCacheUtil.removeApiModelCache(dy.getString("urlformat"));
                ApilAclManager.removeApiAclModel(dy.getString("urlformat"));
            }
        }

    }
}
