/*
 * Stand-in for the platform class kd.bos.form.events.BeforeExportFileEvent, written from this project's callers.
 */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.MainEntityType;

/** A list is about to be exported: its entity and the file name. */
public class BeforeExportFileEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final MainEntityType mainEntityType;
    private String fileName;

    public BeforeExportFileEvent(Object source, MainEntityType mainEntityType, String fileName) {
        super(source);
        this.mainEntityType = mainEntityType;
        this.fileName = fileName;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
