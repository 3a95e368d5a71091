/*
 * Stand-in for the platform class kd.bos.list.ListShowParameter, written from this project's callers.
 */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** What to open as a list: the entity (bill form) the list shows. */
public class ListShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    private String billFormId;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }
}
