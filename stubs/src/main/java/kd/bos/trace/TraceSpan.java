/*
 * Stand-in for the platform class kd.bos.trace.TraceSpan, written from this project's callers.
 */
package kd.bos.trace;

/** A span of the call trace; closing it ends the span. */
public interface TraceSpan extends AutoCloseable {

    @Override
    void close();
}
