package kd.hrmp.hric.bussiness.domain.entityservice.init;

import kd.bos.dataentity.entity.DynamicObject;

public interface MigrationToolEntityService {

    /**
     * 根据实体编号获取附件同步初始化纠正数据
     *
     * @param entityNumber 实体编号
     * @return 附件同步初始化纠正数据
     */
    DynamicObject getAnnexInitTypeInfo(String entityNumber);

    /**
     * 获取所有的附件同步初始化纠正数据
     *
     * @return 附件同步初始化纠正数据
     */
    DynamicObject[] getAllAnnexInitTypeInfo();
}
