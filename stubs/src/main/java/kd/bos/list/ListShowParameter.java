/*
 * Stand-in for the platform class kd.bos.list.ListShowParameter, written from this project's callers.
 */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** What to open as a list: the entity (bill form) the list shows. */
public class ListShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    private String billFormId;
    private String checkRightAppId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean lookUp;
    private boolean multiSelect = true;
    private boolean f7ClickByFilter;
    private boolean showUsed;
    private int f7Style;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isF7ClickByFilter() {
        return f7ClickByFilter;
    }

    /** Whether the lookup list was opened from a filter field (the host sets it). */
    public void setF7ClickByFilter(boolean f7ClickByFilter) {
        this.f7ClickByFilter = f7ClickByFilter;
    }

    public boolean isShowUsed() {
        return showUsed;
    }

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }
}
