/*
 * Stand-in for the platform class kd.hrmp.hies.entry.common.plugin.impt.AfterQueryRefBdEventArgs, written from this project's callers.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The objects a reference field of an entry names were looked up; the plug-in may replace them
 * (null: none found). The look-up is either the import's or a user's own selection (F7).
 */
public class AfterQueryRefBdEventArgs {

    private final String entryKey;
    private final String fieldId;
    private final boolean importInvoke;
    private DynamicObject[] datas;

    public AfterQueryRefBdEventArgs(String entryKey, String fieldId, DynamicObject[] datas, boolean importInvoke) {
        this.entryKey = entryKey;
        this.fieldId = fieldId;
        this.datas = datas;
        this.importInvoke = importInvoke;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public String getFieldId() {
        return fieldId;
    }

    /** Whether the look-up is the import's (not a user's selection). */
    public boolean isImportInvoke() {
        return importInvoke;
    }

    public DynamicObject[] getDatas() {
        return datas;
    }

    public void setDatas(DynamicObject[] datas) {
        this.datas = datas;
    }
}
