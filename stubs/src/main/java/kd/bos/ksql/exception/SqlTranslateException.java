/*
 * Stand-in for the platform class kd.bos.ksql.exception.SqlTranslateException, written from this project's callers.
 */
package kd.bos.ksql.exception;

/** A KSQL statement that cannot be translated into the target database's dialect. */
public class SqlTranslateException extends Exception {

    private static final long serialVersionUID = 1L;

    public SqlTranslateException(String message) {
        super(message);
    }
}
