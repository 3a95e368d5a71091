/*
 * Contract for reading a scheduled task's description by its number and for starting the
 * middle-table generation job.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.ext;

import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

public interface ISchScheduleEntityService extends IBaseEntityService {
    /**
     * 获取描述
     *
     * @param number 任务编号
     * @return
     */
    String getTxtDescByNumber(String number);

    /**
     * 执行中间表自动生成任务
     */
    void executeMiddleJob();
}
