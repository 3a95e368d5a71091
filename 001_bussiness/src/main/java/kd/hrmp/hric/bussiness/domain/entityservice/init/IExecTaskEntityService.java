package kd.hrmp.hric.bussiness.domain.entityservice.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

public interface IExecTaskEntityService extends IBaseEntityService {

    /**
     * 根据业务ID返回最近一次的父级同步任务执行情况
     * @param busId 同步任务ID
     * @return 最近一次的父级同步任务执行情况
     */
    DynamicObject getInitExecTaskByTaskId(final Long busId);

    /**
     * 根据业务ID返回最近一次的子级同步任务执行情况信息
     * @param mainTaskId 主同步任务ID
     * @return true-有新的子同步任务进行过初始化, false-没有
     */
    boolean getInitSubExecTaskByTaskId(final Long mainTaskId);

}
