/*
 * Stand-in for the platform class kd.bos.form.control.events.UploadEvent, written from this project's callers.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

/** Files were uploaded through a control: the URLs of their temporary files. */
public class UploadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }
}
