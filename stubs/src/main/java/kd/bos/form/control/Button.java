/*
 * Stand-in for the platform class kd.bos.form.control.Button, written from this project's callers.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadListener;

/** A button; an upload button tells its upload listeners of the files uploaded through it. */
public class Button extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        if (!uploadListeners.contains(listener)) {
            uploadListeners.add(listener);
        }
    }

    /** The listeners an upload goes to (stand-in accessor for the host). */
    public List<UploadListener> uploadListeners() {
        return uploadListeners;
    }
}
