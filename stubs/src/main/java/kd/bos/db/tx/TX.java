/*
 * Stand-in for the platform class kd.bos.db.tx.TX, written from this project's callers.
 */
package kd.bos.db.tx;

import kd.bos.db.datasource.DBConfig;
import kd.bos.standin.Database;

/**
 * Opens transaction scopes. SQL run inside a scope shares the scope's transaction (one connection
 * per thread); {@link #requiresNew()} opens a transaction of its own until it is closed.
 */
public class TX {

    /** Joins the thread's current transaction, or begins one when there is none. */
    public static TXHandle required() {
        Database.Transaction current = Database.currentTransaction();
        if (current != null) {
            return new TXHandle(current, false);
        }
        return new TXHandle(Database.begin(), true);
    }

    public static TXHandle required(String tag) {
        return required();
    }

    /** Begins a transaction of its own, whatever the thread is in. */
    public static TXHandle requiresNew() {
        return new TXHandle(Database.begin(), true);
    }

    /**
     * The connection of the current transaction, or a shared one outside a transaction; the route
     * and the flag are not looked at, there is one database.
     */
    public static DelegateConnection __getConnection(String routeKey, boolean flag) {
        return new DelegateConnection(Database.currentConnection(), new DBConfig(Database.USER));
    }
}
