/*
 * Stand-in for the platform class kd.bos.form.MessageBoxResult, written from this project's callers.
 */
package kd.bos.form;

/** The answer to a message box. */
public enum MessageBoxResult {
    None(0), Yes(6), No(7), Cancel(2), OK(1);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The result of a value. */
    public static MessageBoxResult fromValue(int value) {
        for (MessageBoxResult result : values()) {
            if (result.value == value) {
                return result;
            }
        }
        return None;
    }
}
