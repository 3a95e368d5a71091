/*
 * Stand-in for the platform class kd.bos.db.tx.TXHandle, written from this project's callers.
 */
package kd.bos.db.tx;

/** A transaction scope; marking it for rollback makes the owning transaction roll back on close. */
public class TXHandle implements AutoCloseable {

    private final Runnable onClose;
    private boolean rollback;

    public TXHandle(Runnable onClose) {
        this.onClose = onClose;
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        if (onClose != null) {
            onClose.run();
        }
    }
}
