/*
 * Holds two shared fixed-size executors, created once when the class loads: a general one with 4
 * threads and one for initialization validation with 8. Both use daemon threads that log runtime
 * failures.
 */
package kd.hrmp.hric.bussiness.service.factory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 线程池工厂：应用内共用的后台线程池
 */
public class ThreadPoolFactory {

    private static final Log LOG = LogFactory.getLog(ThreadPoolFactory.class);

    /**
     * 通用线程池线程数
     */
    private static final int COMMON_POOL_SIZE = 4;

    /**
     * 初始化校验线程池线程数
     */
    private static final int INIT_VALIDATE_POOL_SIZE = 8;

    private static final ExecutorService COMMON_EXECUTOR = newPool("hric-common", COMMON_POOL_SIZE);

    private static final ExecutorService INIT_VALIDATE_EXECUTOR = newPool("hric-init-validate", INIT_VALIDATE_POOL_SIZE);

    private ThreadPoolFactory() {
    }

    /**
     * 通用线程池（缓存表生成等后台任务）
     *
     * @return 线程池
     */
    public static ExecutorService getCommonExecutor() {
        return COMMON_EXECUTOR;
    }

    /**
     * 初始化校验线程池
     *
     * @return 线程池
     */
    public static ExecutorService getInitValidateExecutor() {
        return INIT_VALIDATE_EXECUTOR;
    }

    private static ExecutorService newPool(String name, int size) {
        AtomicInteger count = new AtomicInteger();
        // Each pool has its own counter, so its threads are named like hric-common-1,
        // hric-common-2, numbering from 1 in every pool.
        ThreadFactory threadFactory = runnable -> {
            Thread thread = new Thread(() -> {
                try {
                    runnable.run();
                } catch (RuntimeException ex) {
                    // Logs runtime exceptions that escape the worker, together with the pool name.
                    // Tasks given to submit keep their exception in the returned Future and never
                    // reach this catch.
                    LOG.error("[HRIC] task of thread pool {} failed: {}", name, ex.getMessage());
                    LOG.error(ex);
                }
            }, name + "-" + count.incrementAndGet());
            // Daemon threads do not keep the JVM alive at shutdown.
            thread.setDaemon(true);
            return thread;
        };
        // Core and maximum size are equal and the queue is unbounded, so extra tasks wait in the
        // queue instead of starting new threads.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), threadFactory);
        // Lets even core threads end after 60 idle seconds, so an unused pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
