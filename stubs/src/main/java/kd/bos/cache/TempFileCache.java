/*
 * Stand-in for the platform class kd.bos.cache.TempFileCache, written from this project's callers.
 */
package kd.bos.cache;

import java.io.InputStream;

/** Temporary uploaded files, addressed by the URL the upload returned. */
public interface TempFileCache {

    boolean exists(String url);

    InputStream getInputStream(String url);

    /** Stores the bytes and returns the URL they can be read back under. */
    String saveAsUrl(String fileName, InputStream in, int timeoutSeconds);
}
