/*
 * Binds the base entity service to hric_sqlgenrec; every query and save is inherited from
 * AbstractBaseEntityService, and none is added here.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataFixSqlGenEntityService;

/**
 * <p>Description: 初始化记录生成脚本；<br/></p>
 */
public class DataFixSqlGenEntityServiceImpl extends AbstractBaseEntityService implements IDataFixSqlGenEntityService {
    public DataFixSqlGenEntityServiceImpl() {
        super("hric_sqlgenrec");
    }
}
