/*
 * Binds the base entity service to the hric_annexerrordata entity; every query and save it offers
 * is inherited from AbstractBaseEntityService, with none added here.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IAnnexErrorDataEntityService;

/**
 * @Description 初始化 错误数据 实体服务类实现
 */
public class AnnexErrorDataEntityServiceImpl extends AbstractBaseEntityService implements IAnnexErrorDataEntityService {
    public AnnexErrorDataEntityServiceImpl() {
        super("hric_annexerrordata");
    }
}
