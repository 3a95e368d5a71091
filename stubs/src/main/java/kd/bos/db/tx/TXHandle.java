/*
 * Stand-in for the platform class kd.bos.db.tx.TXHandle, written from this project's callers.
 */
package kd.bos.db.tx;

import kd.bos.standin.Database;

/**
 * A transaction scope; marking it for rollback makes its transaction roll back when the scope that
 * began the transaction closes (otherwise that close commits).
 */
public class TXHandle implements AutoCloseable {

    private final Database.Transaction transaction;

    private final boolean owner;

    private boolean closed;

    TXHandle(Database.Transaction transaction, boolean owner) {
        this.transaction = transaction;
        this.owner = owner;
    }

    public void markRollback() {
        transaction.markRollback();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (owner) {
            transaction.end();
        }
    }
}
