/*
 * Stand-in for the platform class kd.bos.form.operate.MutexHelper, written from this project's callers.
 */
package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.mvc.SessionManager;

/** Edit locks on objects: the first view to ask holds the lock until it closes; others are refused. */
public class MutexHelper {

    private static final Map<String, String> HOLDERS = new ConcurrentHashMap<>();

    public static boolean require(IFormView view, String entityKey, Object pkId, String operationKey, boolean strict,
        StringBuilder errMsg) {
        String lock = entityKey + "/" + pkId + "/" + operationKey;
        String holder = HOLDERS.putIfAbsent(lock, view.getPageId());
        if (holder == null || holder.equals(view.getPageId()) || SessionManager.getCurrent().getView(holder) == null) {
            HOLDERS.put(lock, view.getPageId());
            return true;
        }
        errMsg.append(ResManager.loadKDString("数据正在被其他用户修改，请稍后再试。", "MutexHelper_0", "bos-form-business"));
        return false;
    }

    public static boolean require(IFormView view, MutexLockInfo lockInfo, StringBuilder errMsg) {
        return require(view, lockInfo.getEntityKey(), lockInfo.getDataObjId(), lockInfo.getOperationKey(),
            lockInfo.isStrict(), errMsg);
    }

    /** Releases every lock a view holds (the host calls this when the view closes). */
    public static void releaseAll(String pageId) {
        HOLDERS.values().removeIf(pageId::equals);
    }
}
