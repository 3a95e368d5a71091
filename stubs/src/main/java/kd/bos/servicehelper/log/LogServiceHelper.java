/*
 * Stand-in for the platform class kd.bos.servicehelper.log.LogServiceHelper, written from this project's callers.
 */
package kd.bos.servicehelper.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.log.api.AppLogInfo;

/** Writes the application log; the stand-in keeps the entries in memory so they can be read back. */
public class LogServiceHelper {

    private static final List<AppLogInfo> LOGS = new CopyOnWriteArrayList<>();

    public static void addLog(AppLogInfo logInfo) {
        LOGS.add(logInfo);
    }

    /** The entries written so far (stand-in accessor for the shell). */
    public static List<AppLogInfo> getLogs() {
        return LOGS;
    }
}
