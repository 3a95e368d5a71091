/*
 * Stand-in for the platform class kd.bos.bill.OperationStatus, written from this project's callers.
 */
package kd.bos.bill;

/** How a bill form is open: new, edit or view. */
public enum OperationStatus {
    ADDNEW(0), EDIT(1), VIEW(2);

    private final int value;

    OperationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
