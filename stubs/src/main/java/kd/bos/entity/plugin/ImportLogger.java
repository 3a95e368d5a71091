/*
 * Stand-in for the platform class kd.bos.entity.plugin.ImportLogger, written from this project's callers.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The log of an import: per row of the file (1-based, as the user counts them), the messages of
 * the rows that failed.
 */
public class ImportLogger {

    private final Map<Integer, List<String>> errors = new LinkedHashMap<>();
    private int total;
    private int failed;

    /** Records a failed row with its message. */
    public ImportLogger log(Integer row, String message) {
        errors.computeIfAbsent(row, r -> new ArrayList<>()).add(message);
        return this;
    }

    /** Counts a row read from the file (failed when it has messages). */
    public void tick(int row) {
        total++;
        if (errors.containsKey(row)) {
            failed++;
        }
    }

    /** Counts rows that failed together (a save of a batch that failed). */
    public void fail(int count) {
        failed += count;
    }

    public int getTotal() {
        return total;
    }

    public int getFailed() {
        return failed;
    }

    /** The messages by row. */
    public Map<Integer, List<String>> getErrors() {
        return errors;
    }
}
