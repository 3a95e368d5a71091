/*
 * Stand-in for the platform class kd.bos.dlock.DLock, written from this project's callers.
 */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock shared by everything that names the same key. The platform's lock is distributed; the
 * stand-in runs in one process, so it is an in-process lock per key.
 */
public interface DLock extends AutoCloseable {

    /** A lock on the key; the same key always means the same lock. */
    static DLock create(String key) {
        return new InProcessLock(key);
    }

    /** Takes the lock if no one else holds it; never waits. */
    boolean tryLock();

    /** Releases the lock if this handle holds it. */
    @Override
    void close();

    /** The in-process lock behind {@link DLock}. */
    final class InProcessLock implements DLock {

        private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

        private final ReentrantLock lock;

        private int held;

        private InProcessLock(String key) {
            this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
        }

        @Override
        public boolean tryLock() {
            if (lock.tryLock()) {
                held++;
                return true;
            }
            return false;
        }

        @Override
        public void close() {
            while (held > 0 && lock.isHeldByCurrentThread()) {
                lock.unlock();
                held--;
            }
        }
    }
}
