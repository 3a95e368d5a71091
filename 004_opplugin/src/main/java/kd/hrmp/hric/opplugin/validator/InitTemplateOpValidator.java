/*
 * Checks template records for the OpenAPI unpublish operation and fails each template that is
 * already unpublished. It loads the "ispublish" flag for all submitted ids through the template
 * entity service. It then maps each queried row back to its submitted data entity by id, so the
 * error is attached to that entity.
 */
package kd.hrmp.hric.opplugin.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitTempEntityService;
import kd.hrmp.hric.common.openapi.OpenApiConstants;

/**
 * @description: 初始化模版校验器
 */
public class InitTemplateOpValidator extends HRDataBaseValidator implements OpenApiConstants {

    /**
     * Template entity service used to read the "ispublish" flag for the batch in a single query.
     */
    private final IInitTempEntityService initTempEntityService = ServiceFactory.getService(IInitTempEntityService.class);

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // Sized to the batch. If two entities share an id, the later one wins, so errors go to
        // that entity.
        Map<Long, ExtendedDataEntity> idMap = new HashMap<>(dataEntities.length);
        //拼接id
        Set<Long> ids = Arrays.stream(dataEntities).map(k -> k.getDataEntity().getLong("id")).collect(Collectors.toSet());
        //查询模版
        List<DynamicObject> initTemp = initTempEntityService.queryByIds("ispublish", ids);
        // The template query and this message are prepared before the operation key is checked, so
        // both happen for any operation.
        String unKdString = ResManager.loadKDString("数据已为未发布", "InitTemplateOpValidator_1", "hrmp-hric-opplugin", new Object[0]);
        for (ExtendedDataEntity data : dataEntities) {
            idMap.put(data.getDataEntity().getLong("id"), data);
        }
        // Only "openapiunpublish" is validated. Other operation keys add no errors here.
        if ("openapiunpublish".equals(getOperateKey())) {
            //校验OPENAPI 未发布操作
            for (DynamicObject dy: initTemp) {
                // A false flag means the template is already unpublished, so unpublishing it again
                // is rejected.
                if (!dy.getBoolean("ispublish")) {
                    addFatalErrorMessage(idMap.get(dy.getLong("id")), unKdString);
                }
            }
        }
    }
}
