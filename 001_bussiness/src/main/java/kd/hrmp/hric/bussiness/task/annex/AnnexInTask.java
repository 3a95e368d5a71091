/*
 * Polls an annex handler once per second and reports its progress to the task framework until it
 * reaches 100. The "implementname" parameter selects the handler, and "initway" picks the progress
 * read: "all" for person sync, "part" for annex import. Completion or interruption removes the
 * cache entry keyed by "curoperatepage".
 */
package kd.hrmp.hric.bussiness.task.annex;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.annex.AnnexOpHandleFactory;
import kd.hrmp.hric.bussiness.annex.IAnnexOpHandle;
import kd.hrmp.hric.common.util.ConvertUtils;
import kd.hrmp.hric.common.util.HricCacheUtils;

public class AnnexInTask extends AbstractTask {
    private static Log LOG = LogFactory.getLog(AnnexInTask.class);

    @Override
    public MessageHandler getMessageHandle() {
        return null;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // These three parameters must be present, since calling toString on a missing entry throws
        // NullPointerException.
        String initway = map.get("initway").toString();
        String progressTip = map.get("progresstip").toString();
        String entityId = map.get("curoperatepage").toString();
        // Stays 0 for any initway other than "all" or "part", so such runs report 0 on each pass.
        int schedule = 0;
        IAnnexOpHandle annexOpHandle = AnnexOpHandleFactory.getService(ConvertUtils.toString(map.get("implementname")));
        // 轮询进度，达到100时结束
        while (true) {
            if (HRStringUtils.equals(initway, "all")) {
                //家庭成员/人员同步
                schedule = annexOpHandle.getPersonSyncSchedule(map);
            } else if (HRStringUtils.equals(initway, "part")) {
                // 附件数据导入进度
                schedule = annexOpHandle.getAnnexImportSchedule(map);
            }
            // Only exactly 100 ends the loop; that value is reported before the cache entry is
            // removed.
            if (schedule == 100) {
                this.feedbackProgress(schedule, progressTip, null);
                // 把当前操作页面记录，从缓存中移除
                HricCacheUtils.remove(entityId);
                break;
            } else {
                this.feedbackProgress(schedule, progressTip, null);
            }
            try {
                // 每秒获取一次进度
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LOG.error("[HRIC]Timed progress acquisition failed, The error is: ", e);
                // Restores the interrupted flag cleared by the caught exception, then removes the
                // same cache entry as the success path.
                Thread.currentThread().interrupt();
                HricCacheUtils.remove(entityId);
                break;
            }
        }
    }
}
