/*
 * Stand-in for the platform class kd.bos.form.control.events.ProgresssListener, written from this project's callers.
 */
package kd.bos.form.control.events;

/** Asked for the progress while a progress bar runs. */
public interface ProgresssListener {

    void onProgress(ProgressEvent evt);
}
