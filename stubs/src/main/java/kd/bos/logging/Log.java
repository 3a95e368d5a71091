/*
 * Stand-in for the platform class kd.bos.logging.Log, written from this project's callers.
 */
package kd.bos.logging;

/** A logger; messages use "{}" placeholders. */
public interface Log {

    void debug(String message, Object... args);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void error(Throwable throwable);

    boolean isInfoEnabled();

    boolean isWarnEnabled();
}
