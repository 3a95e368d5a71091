/*
 * Stand-in for the platform class kd.bos.form.control.AttachmentPanel, written from this project's callers.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** An upload panel: the files the user uploaded, each a map with its "name" and its temporary file's "url". */
public class AttachmentPanel extends Control {

    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    @Override
    public String state() {
        List<Object> names = new ArrayList<>();
        attachments.forEach(attachment -> names.add(attachment.get("name")));
        return names.isEmpty() ? "" : "files " + names;
    }
}
