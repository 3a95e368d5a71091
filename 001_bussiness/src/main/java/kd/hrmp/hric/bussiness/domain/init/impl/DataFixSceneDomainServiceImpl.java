/*
 * Returns the enabled data-fix scenes, loading each one's id, number and name plus its cloud's id,
 * number and name.
 */
package kd.hrmp.hric.bussiness.domain.init.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataFixSceneEntityService;
import kd.hrmp.hric.bussiness.domain.init.IDataFixSceneDomainService;

/**
 * description: 数据校准 场景 实体 Domain 层实现
 */
public class DataFixSceneDomainServiceImpl  implements IDataFixSceneDomainService {

    private static final String DEFAULT_PROPERTIES = "id, number,name,cloud.name,cloud.number,cloud.id";

    private IDataFixSceneEntityService dataFixSceneEntityService = ServiceFactory.getService(IDataFixSceneEntityService.class);

    @Override
    public DynamicObject[] queryAllScene() {

        // Keeps only scenes whose enable field equals the string "1".
        QFilter qFilter = new QFilter("enable", "=", "1");

        return dataFixSceneEntityService.query(DEFAULT_PROPERTIES, new QFilter[]{qFilter});
    }
}
