/*
 * Stand-in for the platform class kd.bos.form.plugin.impt.ImportContext, written from this project's callers.
 */
package kd.bos.form.plugin.impt;

import java.util.LinkedHashSet;
import java.util.Set;

/** What an import works on: the entity its rows become and the uploaded files (their URLs). */
public class ImportContext {

    private final String billFormId;
    private final Set<String> allUrls;

    public ImportContext(String billFormId, Set<String> allUrls) {
        this.billFormId = billFormId;
        this.allUrls = new LinkedHashSet<>(allUrls);
    }

    /** The entity the rows are saved as. */
    public String getBillFormId() {
        return billFormId;
    }

    /** The URLs of the uploaded files (temporary files), in upload order. */
    public Set<String> getAllUrls() {
        return allUrls;
    }
}
