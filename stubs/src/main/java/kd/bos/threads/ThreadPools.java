/*
 * Stand-in for the platform class kd.bos.threads.ThreadPools, written from this project's callers.
 */
package kd.bos.threads;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Runs work in the background. Each call gets its own (daemon) thread under the given name; the
 * stand-in's request context is one for the whole process, so the "include request context" form
 * needs no copying.
 */
public class ThreadPools {

    private static final Log LOG = LogFactory.getLog(ThreadPools.class);

    public static void executeOnce(String name, Runnable runnable) {
        start(name, runnable);
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable runnable, String appId) {
        start(name, runnable);
    }

    private static void start(String name, Runnable runnable) {
        Thread thread = new Thread(() -> {
            try {
                runnable.run();
            } catch (RuntimeException | Error e) {
                LOG.error("[standin] background work " + name + " failed: " + e);
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }
}
