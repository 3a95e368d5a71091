/*
 * Background job that tracks one batch without starting any work itself. Once a second it reads
 * the batch's callback records and reports the share that are no longer CALLBACK_STATUS_RUNNING.
 * The batch comes from the currBatchNumber parameter, and the loop ends at 100 percent or when the
 * thread is interrupted. getMessageHandle returns null, so no message handler is supplied.
 */
package kd.hrmp.hric.formplugin.web.initfinishhandle;

import java.util.Arrays;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.InitExecTaskCallbackServiceHelper;
import kd.hrmp.hric.bussiness.service.task.handle.MidTableHandleConstants;
import kd.hrmp.hric.common.util.ConvertUtils;

/**
 * 计划/任务初始化完成的后台任务: 跟踪本批次各任务"更新初始化数据状态为已完成"的处理进度, 全部结束(已完成或已停止)时结束
 * <p>
 * 各任务的处理在发起初始化完成时已启动, 并为每个任务登记了回调(操作键为批次号, 执行中的状态为 1)
 */
public class InitTaskFinishTask extends AbstractTask implements MidTableHandleConstants {

    private static final Log LOG = LogFactory.getLog(InitTaskFinishTask.class);

    /**
     * 进度查询间隔(毫秒)
     */
    private static final long POLL_INTERVAL = 1000L;

    @Override
    public MessageHandler getMessageHandle() {
        return null;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // The batch number is the operate key used to find the callbacks.
        String batchNumber = ConvertUtils.toString(params.get("currBatchNumber"));
        String progressTip = ResManager.loadKDString("正在更新初始化数据状态为已完成", "InitTaskFinishTask_0",
                "hrmp-hric-formplugin", new Object[0]);
        // 轮询本批次回调的状态, 全部结束时进度为100并结束
        while (true) {
            // The records are queried again on every round, so status changes made elsewhere show
            // up.
            DynamicObject[] callbacks = InitExecTaskCallbackServiceHelper.queryBasicInfoByOperateKey(batchNumber);
            // Any status other than the running one counts as ended.
            long endCount = Arrays.stream(callbacks)
                    .filter(callback -> !HRStringUtils.equals(callback.getString("status"), CALLBACK_STATUS_RUNNING))
                    .count();
            // Integer division truncates: with 2 of 3 ended, 200 / 3 gives 66, and a batch with no
            // callbacks reports 100 at once.
            int progress = callbacks.length == 0 ? 100 : (int) (endCount * 100 / callbacks.length);
            this.feedbackProgress(progress, progressTip, null);
            // Because of the truncation, 100 is reached only when every callback has ended.
            if (progress >= 100) {
                LOG.info("[HRIC] init finish of batch {} ended: {} tasks", batchNumber, callbacks.length);
                return;
            }
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                LOG.error("[HRIC] init finish progress polling of batch {} interrupted", batchNumber, e);
                // The interrupt flag is restored so the caller can see it, and the job ends
                // without reporting 100.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
