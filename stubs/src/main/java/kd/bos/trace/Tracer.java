/*
 * Stand-in for the platform class kd.bos.trace.Tracer, written from this project's callers.
 */
package kd.bos.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Opens trace spans; the stand-in logs each span's duration at debug level. */
public class Tracer {

    private static final Log LOG = LogFactory.getLog(Tracer.class);

    /** Starts a span of a kind and a name; close it (try-with-resources) to end it. */
    public static TraceSpan create(String type, String name) {
        final long start = System.currentTimeMillis();
        return () -> LOG.debug("trace " + type + "." + name + " took " + (System.currentTimeMillis() - start) + " ms");
    }
}
