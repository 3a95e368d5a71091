/*
 * Stand-in for the platform class kd.bos.form.plugin.impt.ImportBillData, written from this project's callers.
 */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/**
 * A row of an import file as data: field key -> value, a reference field as {property: value}
 * (e.g. "org": {"number": "1001"}).
 */
public class ImportBillData {

    private final JSONObject data;
    private final int startIndex;

    public ImportBillData(JSONObject data, int startIndex) {
        this.data = data;
        this.startIndex = startIndex;
    }

    public JSONObject getData() {
        return data;
    }

    /** The row's number in its sheet (1-based, as the user counts rows). */
    public int getStartIndex() {
        return startIndex;
    }
}
