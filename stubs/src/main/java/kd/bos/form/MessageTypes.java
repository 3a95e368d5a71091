/*
 * Stand-in for the platform class kd.bos.form.MessageTypes, written from this project's callers.
 */
package kd.bos.form;

/** The kind of a message shown to the user. */
public enum MessageTypes {
    Default(0), Commit(1), Error(2);

    private final int value;

    MessageTypes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
