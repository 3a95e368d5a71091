package kd.hrmp.hric.bussiness.service.processing;

import kd.hrmp.hric.common.bean.vo.TaskProcessingVO;

/**
 * 任务处理进度服务
 *
 * @param <P> 查询参数: 任务id, 或组合任务参数
 */
public interface IProcessingService<P> {

    /**
     * 查询处理进度
     *
     * @param param 查询参数
     * @return 处理进度
     */
    TaskProcessingVO get(P param);
}
