/*
 * Stand-in for the platform class kd.bos.fileservice.FileService, written from this project's callers.
 */
package kd.bos.fileservice;

import java.io.InputStream;

/** A file store addressed by path. */
public interface FileService {

    boolean exists(String path);

    InputStream getInputStream(String path);

    long getFileSize(String path);

    /** Stores the item's content under its path and returns that path. */
    String upload(FileItem item);
}
