/*
 * Stand-in for the platform class kd.bos.id.ID, written from this project's callers.
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/** Generates ids: increasing longs, unique within the process. */
public class ID {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000L);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return Long.toString(genLongId(), 36).toUpperCase(java.util.Locale.ROOT);
    }

    public static String toStringId(long id) {
        return Long.toString(id);
    }
}
