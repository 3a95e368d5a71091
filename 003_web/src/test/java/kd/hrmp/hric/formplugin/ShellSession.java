package kd.hrmp.hric.formplugin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.RequestContext;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.bos.standin.Shell;
import kd.hrmp.hric.bussiness.service.factory.ThreadPoolFactory;

/**
 * Test support: runs shell commands on a fresh stand-in (empty store, no open forms, nobody logged
 * in) and returns what the shell printed, as a user of the host would see it.
 */
public final class ShellSession {

    /**
     * Holds everything the shell prints. It is emptied at the start of each run.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final Shell shell = new Shell(new PrintStream(bytes, true));

    public ShellSession() {
        // Waiting comes before the reset, so no late task writes into the cleared store or sets
        // its request context afterwards.
        awaitBackgroundWork();
        FormHost.reset();
        DataStore.clear();
        RequestContext.set(new RequestContext());
    }

    /**
     * Lets background work of an earlier session end first (at most ten seconds): it sets the request
     * context it was started with, which would otherwise replace this session's user.
     */
    private static void awaitBackgroundWork() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadPoolFactory.getCommonExecutor();
        // 200 polls of 50 ms make the ten-second limit. On timeout it returns without an error.
        for (int i = 0; i < 200 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
            LockSupport.parkNanos(50_000_000L);
        }
    }

    /** Runs the lines and returns what they printed. */
    public String run(String... lines) {
        // Output of earlier runs is dropped, so each call returns only its own.
        bytes.reset();
        try {
            // The lines are joined by newlines and read as one script.
            shell.run(new BufferedReader(new StringReader(String.join("\n", lines))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Waits (at most ten seconds) until no async task is waiting or running; returns the last list of them. */
    public String awaitAsyncTasks() throws InterruptedException {
        String out = run("list hric_asynctask objnumber,status");
        // Status 10 or 30 counts as waiting or running. 100 polls of 100 ms make ten seconds,
        // after which the last listing is returned regardless.
        for (int i = 0; i < 100 && (out.contains("status=10") || out.contains("status=30")); i++) {
            Thread.sleep(100);
            out = run("list hric_asynctask objnumber,status");
        }
        return out;
    }
}
