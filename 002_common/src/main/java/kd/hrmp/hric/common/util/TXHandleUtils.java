/*
 * Runs a task inside a platform transaction handle: required, optionally tagged, or requiresNew.
 * Any exception marks the handle for rollback and is rethrown, and the handle is closed in finally
 * on both paths. Because TransTask.exec declares no checked exceptions, the rethrow compiles
 * without a throws clause.
 */
package kd.hrmp.hric.common.util;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.hr.hbp.common.util.HRStringUtils;

public abstract class TXHandleUtils {

    // 无事务标识时使用默认事务执行
    public static void execTrans(TransTask transTask) {
        // Passing a null tag makes execTrans use TX.required() with no tag.
        execTrans(null, transTask);
    }

    public static void execNewTrans(TransTask transTask) {
        TXHandle tx = TX.requiresNew();
        try {
            transTask.exec();
        } catch (Exception ex) {
            tx.markRollback();
            throw ex;
        } finally {
            tx.close();
        }
    }

    public static void execTrans(String transTag, TransTask transTask) {
        TXHandle tx = null;
        try {
            // A null or empty tag selects the untagged required transaction.
            if (HRStringUtils.isNotEmpty(transTag)) {
                tx = TX.required(transTag);

            } else {
                tx = TX.required();
            }
            transTask.exec();
        } catch (Exception ex) {
            // tx can still be null here if TX.required itself threw, so rollback and close are
            // guarded.
            if (tx != null) {
                tx.markRollback();
            }
            throw ex;
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    @FunctionalInterface
    public interface TransTask {
        void exec();
    }
}
