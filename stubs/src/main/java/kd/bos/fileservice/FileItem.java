/*
 * Stand-in for the platform class kd.bos.fileservice.FileItem, written from this project's callers.
 */
package kd.bos.fileservice;

import java.io.InputStream;

/** A file to upload: its name, storage path and content. */
public class FileItem {

    private final String fileName;
    private final String path;
    private final InputStream inputStream;
    private boolean createNewFileWhenExists;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }
}
