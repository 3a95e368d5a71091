/*
 * Stand-in for the platform class kd.bos.db.tx.TX, written from this project's callers.
 */
package kd.bos.db.tx;

/** Opens transaction scopes. The stand-in keeps a per-thread nesting depth; each scope is a handle. */
public class TX {

    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    public static TXHandle required() {
        return open();
    }

    public static TXHandle required(String tag) {
        return open();
    }

    public static TXHandle requiresNew() {
        return open();
    }

    private static TXHandle open() {
        DEPTH.get()[0]++;
        return new TXHandle(() -> DEPTH.get()[0]--);
    }

    /** Whether the current thread is inside a transaction scope. */
    public static boolean isInTX() {
        return DEPTH.get()[0] > 0;
    }
}
