/*
 * Stand-in for the platform class kd.bos.form.control.events.UploadListener, written from this project's callers.
 */
package kd.bos.form.control.events;

/** Listens to files uploaded through a control (an upload button). */
public interface UploadListener {

    default void upload(UploadEvent evt) {
    }
}
