/*
 * Contract over task records addressed by Long task ids. It returns a sub-area String, sub-task
 * DynamicObject arrays, an InitTaskIdCacheVO and a String-to-Long map. A group validation call
 * returns an HrApiResponse. getTaskWithSpecifyParam takes a map of String keys to Long id sets
 * plus a set of field names.
 */
package kd.hrmp.hric.bussiness.domain.init;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hrmp.hric.common.bean.vo.InitTaskIdCacheVO;

/**
 * 业务初始化任务主表操作类
 */
public interface IInitTaskDomainService {
    String getBizSubAreaByTaskId(Long activeId);

    HrApiResponse<Map<String, Object>> invokeGroupImplItemBizValidate(Long bizTaskId);

    DynamicObject[] getSubTaskByParentId(Long taskId);

    InitTaskIdCacheVO getInitTaskIdCacheVO(Long taskId);

    /*
     * <p>
     *      获取最上挂的tab页
     * <p>
     *
     * */
    Long getFirstInitTaskId();

    /*
     * <p>
     *      获取最下挂的tab页
     * <p>
     *
     * */
    Long getLastInitTaskId();

    Map<String, Long> getSonTaskEntityNumberMap(Long taskId);

    DynamicObject[] getTaskWithSpecifyParam(java.util.Map<String,Set<Long>> param, Set<String> field);
}
