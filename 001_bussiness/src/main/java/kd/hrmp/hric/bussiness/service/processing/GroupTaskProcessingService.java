/*
 * Combines the progress of a group task and its subtasks. It calls its own TaskProcessingService
 * once per id: the group id first, then the subtask ids in list order.
 */
package kd.hrmp.hric.bussiness.service.processing;

import java.util.ArrayList;
import java.util.List;

import kd.hrmp.hric.common.bean.param.TaskProcessParam;
import kd.hrmp.hric.common.bean.vo.TaskProcessingVO;

/**
 * 组合任务的处理进度: 组合任务自身和各子任务中处理中的操作合计
 */
public class GroupTaskProcessingService implements IProcessingService<TaskProcessParam>, ProcessingConstants {

    private final TaskProcessingService taskProcessingService = new TaskProcessingService();

    /**
     * 查询组合任务的处理进度; 任一任务在处理时为处理中, 总数和已处理数为处理中的任务之和
     *
     * @param param 组合任务id与子任务id
     * @return 处理进度
     */
    @Override
    public TaskProcessingVO get(TaskProcessParam param) {
        TaskProcessingVO groupVo = new TaskProcessingVO();
        // A null parameter gives an empty result with no fields set.
        if (param == null) {
            return groupVo;
        }
        List<Long> taskIds = new ArrayList<>();
        if (param.getTaskId() != null) {
            taskIds.add(param.getTaskId());
        }
        if (param.getSubTaskIdList() != null) {
            taskIds.addAll(param.getSubTaskIdList());
        }
        long total = 0L;
        long finished = 0L;
        boolean processing = false;
        for (Long taskId : taskIds) {
            TaskProcessingVO vo = taskProcessingService.get(taskId);
            // Operation, label and result come from the first task. They are replaced once by the
            // first task that is processing, because this test runs before processing is set
            // below.
            if (groupVo.getOperateEnum() == null || vo.isProcessing() && !processing) {
                groupVo.setOperateEnum(vo.getOperateEnum());
                groupVo.setLabelText(vo.getLabelText());
                groupVo.setExecResult(vo.getExecResult());
            }
            if (vo.isProcessing()) {
                processing = true;
                total += vo.getTotalCount() == null ? 0L : vo.getTotalCount();
                finished += vo.getFinishCount() == null ? 0L : vo.getFinishCount();
            }
        }
        groupVo.setProcessing(processing);
        groupVo.setFinishCount(finished);
        if (processing) {
            groupVo.setTotalCount(total);
            // Example: processing tasks at 50 of 200 and 100 of 200 give 150 of 400, so 37. The
            // value stays at most 99 until nothing is processing; then it is 100 and the total
            // stays unset.
            groupVo.setPercent(total == 0 ? 0 : (int) Math.min(99L, finished * 100 / total));
        } else {
            groupVo.setPercent(100);
        }
        return groupVo;
    }
}
