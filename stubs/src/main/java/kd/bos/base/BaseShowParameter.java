/*
 * Stand-in for the platform class kd.bos.base.BaseShowParameter, written from this project's callers.
 */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

/** What to open as a basedata form. */
public class BaseShowParameter extends BillShowParameter {

    private static final long serialVersionUID = 1L;

    private boolean listentimerElapsed;

    public void setListentimerElapsed(boolean listentimerElapsed) {
        this.listentimerElapsed = listentimerElapsed;
    }
}
