package kd.hrmp.hric.bussiness.domain.entityservice.init;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

public interface IDataClearEntityService extends IBaseEntityService {

    /**
     * 根据单据ID返回记录
     * @param entityKey   实体标识
     * @param id  单据ID
     * @return 返回记录
     */
    DynamicObject getDataById(final String entityKey, final long id);

    /**
     * 返回所有的数据清理记录
     * @return 数据清理数据集
     */
    List<DynamicObject> listAll();

    /**
     * 根据ID集合查询指定数据集
     * @param idList 查询数据集ID集合列表
     * @return 符合条件的数据集集合
     */
    List<DynamicObject> listByIdList(final List<Long> idList);

    /**
     * 是否仅进行元数据清理
     * @return 是否仅进行元数据清理
     */
    boolean isMetadataClear();

    /**
     * 更新清理数据记录中的最后执行时间
     * @param dataClear 数据清理记录
     * @param latestExecTime 最后执行时间
     */
    void updateLatestExecTime(final DynamicObject dataClear, final Date latestExecTime);

}
