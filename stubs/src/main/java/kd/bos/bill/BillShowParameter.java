/*
 * Stand-in for the platform class kd.bos.bill.BillShowParameter, written from this project's callers.
 */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** What to open as a bill: the object's id and the status. */
public class BillShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
