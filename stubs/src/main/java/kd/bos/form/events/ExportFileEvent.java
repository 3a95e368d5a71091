/*
 * Stand-in for the platform class kd.bos.form.events.ExportFileEvent, written from this project's callers.
 */
package kd.bos.form.events;

import java.util.EventObject;
import java.io.File;

/** A list was exported to a file. */
public class ExportFileEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final File file;

    public ExportFileEvent(Object source, File file) {
        super(source);
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
