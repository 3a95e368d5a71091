/*
 * Starts the FINISH status change for several tasks, each with its own parent exec task and
 * callback. Every task is checked for running exec tasks before any is started, so one busy task
 * keeps the whole list from starting.
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import java.util.ArrayList;
import java.util.List;

import kd.hrmp.hric.common.OperateEnum;

/**
 * 批量更新初始化数据状态为已完成: 每个任务(组合任务连同其子任务)一个事务, 处理完成后各自执行回调
 */
public class BatchChangeSuccessStatusHandle {

    private final List<MidTableHandleInfo> handleInfos;

    public BatchChangeSuccessStatusHandle(List<MidTableHandleInfo> handleInfos) {
        // A null list is treated as empty, so handle() then does nothing.
        this.handleInfos = handleInfos == null ? new ArrayList<>() : handleInfos;
    }

    /**
     * 启动各任务的状态更新; 有任务正在处理时都不启动
     */
    public void handle() {
        List<FinishStatusHandle> handles = new ArrayList<>(handleInfos.size());
        for (MidTableHandleInfo handleInfo : handleInfos) {
            if (handleInfo == null) {
                continue;
            }
            // This check runs outside the per-batch lock; start() checks again under that lock.
            ExecTaskSupport.checkNotProcessing(handleInfo.getTaskId());
            handles.add(new FinishStatusHandle(handleInfo));
        }
        for (FinishStatusHandle handle : handles) {
            handle.start();
        }
    }

    /**
     * 一个任务的数据状态更新为已完成
     */
    private static final class FinishStatusHandle extends AbstractChangeStatusHandle {

        private FinishStatusHandle(MidTableHandleInfo handleInfo) {
            super(handleInfo);
        }

        @Override
        protected OperateEnum getOperate() {
            return OperateEnum.FINISH;
        }
    }
}
