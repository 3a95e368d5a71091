/*
 * Acts only on the openapiunpublish operation. It gathers the ids of the records the operation
 * runs on, hands them to the init template domain service in one unPublish call, and logs them.
 * Any other operation key passes through without effect.
 */
package kd.hrmp.hric.opplugin.web;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.IInitTemplateDomainService;

/**
 * 引入模板 OpenAPI 操作插件：取消发布时删除模板的缓存表写入接口，并回写模板为未发布
 */
public class InitTemplateOpPlugin extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(InitTemplateOpPlugin.class);

    /**
     * 取消发布
     *
     * @param e 操作参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (HRStringUtils.equals(e.getOperationKey(), "openapiunpublish")) {
            // The ids go into a set, so a record listed twice yields one id. An operation with no
            // records still passes an empty set on.
            Set<Long> ids = Arrays.stream(e.getDataEntities()).map(it -> it.getLong("id")).collect(Collectors.toSet());
            ServiceFactory.getService(IInitTemplateDomainService.class).unPublish(ids);
            LOG.info("[HRIC] openapi of templates {} unpublished", ids);
        }
    }
}
