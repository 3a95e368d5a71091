/*
 * Stand-in for the platform class kd.bos.form.control.ProgressBar, written from this project's callers.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgresssListener;

/** A progress bar: while started, the host asks its progress listeners for the progress. */
public class ProgressBar extends Control {

    private final List<ProgresssListener> progressListeners = new ArrayList<>();
    private int percent;
    private String text = "";
    private boolean started;

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    /** The listeners asked for progress (stand-in accessor for the host). */
    public List<ProgresssListener> progressListeners() {
        return progressListeners;
    }

    /** Forgets the listeners (stand-in: the host, before a new request's plug-ins register theirs). */
    @Override
    public void clearListeners() {
        super.clearListeners();
        progressListeners.clear();
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public String state() {
        return percent + "%" + (text == null || text.isEmpty() ? "" : " " + text) + (started ? " (running)" : "");
    }
}
