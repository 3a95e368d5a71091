/*
 * Stand-in for the platform class kd.bos.form.control.TreeEntryGrid, written from this project's callers.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.BindingContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.standin.Shell;

/**
 * The grid of a tree entry (rows with a parent row, "pid"): it binds the entry's rows to the client,
 * a page at a time when paging is on. A subclass may supply the rows itself (getRowCount,
 * getEntryDataEntities) and bind them its own way (bindData).
 */
public class TreeEntryGrid extends EntryGrid {

    private String entryKey;
    private IDataModel model;
    private boolean collapse = true;
    private boolean splitPage;
    private int pageRow = 100;
    private List<Object> boundRows = new ArrayList<>();
    private int boundRowCount;

    /** The key of the entry the grid shows (the grid's own key unless set). */
    public String getEntryKey() {
        return entryKey != null ? entryKey : getKey();
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    @Override
    public IDataModel getModel() {
        return model != null ? model : super.getModel();
    }

    /** Whether the tree shows its rows folded (children hidden). */
    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    /** Whether the grid pages its rows. */
    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    /** The rows of a page. */
    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
        getEntryState().setPageRows(pageRow);
    }

    /** Whether the rows are bound a page at a time. */
    public boolean isNeedPaged() {
        return splitPage;
    }

    /** The index (in the whole entry) of the first row of the current page. */
    public int getDataIndex() {
        return isNeedPaged() ? Math.max(0, (getEntryState().getCurrentPageIndex() - 1) * getEntryState().getPageRows()) : 0;
    }

    /** The form rules that watch the entry's rows; the stand-in's form metadata declares none. */
    public int getRuleCount() {
        return 0;
    }

    /** The number of rows the grid shows in all (the model's rows of the entry). */
    protected int getRowCount() {
        return getModel().getEntryRowCount(getEntryKey());
    }

    /** The rows from start (inclusive) to end (exclusive). */
    protected DynamicObject[] getEntryDataEntities(int startIndex, int endIndex) {
        DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
        int end = Math.min(endIndex, rows.size());
        return startIndex >= end ? new DynamicObject[0] : rows.subList(startIndex, end).toArray(new DynamicObject[0]);
    }

    /** A row as the client shows it: its index, then its fields as the user reads them. */
    public Object getRowBindValue(BindingContext bindingContext) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("rowindex", bindingContext.getRowIndex());
        DynamicObject row = bindingContext.getDataEntity();
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            Object value = row.get(property.getName());
            if (value != null && !(property instanceof EntryProp)) {
                values.put(property.getName(), Shell.format(value));
            }
        }
        return values;
    }

    /**
     * The rows of a page were made ready: the grid takes them ("rows" and "rowcount" of the data)
     * as what it shows.
     */
    @SuppressWarnings("unchecked")
    public void fireBindEntryGridDataEvent(List<RowDataEntity> rows, Map<String, Object> data, int startIndex) {
        Object shown = data.get("rows");
        boundRows = shown instanceof List ? new ArrayList<>((List<Object>) shown) : new ArrayList<>();
        Object count = data.get("rowcount");
        boundRowCount = count instanceof Integer ? (Integer) count : rows.size();
    }

    /** Binds the entry's rows of the current page (all rows when paging is off) to the client. */
    @Override
    public void bindData(BindingContext bindingContext) {
        int rowCount = getRowCount();
        int start = 0;
        int end = rowCount;
        if (isNeedPaged()) {
            int pageRows = getEntryState().getPageRows();
            int pageCount = Math.max(1, rowCount / pageRows + (rowCount % pageRows > 0 ? 1 : 0));
            getEntryState().setCurrentPageIndex(Math.min(Math.max(1, getEntryState().getCurrentPageIndex()), pageCount));
            start = getDataIndex();
            end = Math.min(start + pageRows, rowCount);
        }
        EntityType rowType = (EntityType) getModel().getEntryEntity(getEntryKey()).getDynamicObjectType();
        List<RowDataEntity> rowEntities = new ArrayList<>();
        List<Object> rows = new ArrayList<>();
        DynamicObject[] dataEntities = getEntryDataEntities(start, end);
        for (int i = 0; i < dataEntities.length; i++) {
            RowDataEntity rowEntity = new RowDataEntity(start + i, dataEntities[i]);
            rowEntities.add(rowEntity);
            rows.add(getRowBindValue(new BindingContext(rowType, rowEntity.getDataEntity(), rowEntity.getRowIndex())));
        }
        Map<String, Object> data = new HashMap<>();
        data.put("rowcount", rowCount);
        data.put("rows", rows);
        data.put("pagerows", getEntryState().getPageRows());
        data.put("pageindex", getEntryState().getCurrentPageIndex());
        data.put("collapse", collapse);
        fireBindEntryGridDataEvent(rowEntities, data, start);
        if (view != null) {
            IClientViewProxy proxy = view.getService(IClientViewProxy.class);
            if (proxy != null) {
                proxy.setEntryProperty(getKey(), "data", data);
            }
        }
    }

    /** Shows a page (1-based) of the rows. */
    public void setPageIndex(int pageIndex) {
        getEntryState().setCurrentPageIndex(pageIndex);
        bindData(null);
    }

    /** Changes the rows of a page and shows the rows again. */
    public void setPageRows(int rows) {
        getEntryState().setPageRows(rows);
        bindData(null);
    }

    @Override
    public String state() {
        String selection = super.state();
        String page = boundRows.isEmpty() && boundRowCount == 0 ? ""
            : boundRows.size() + " of " + boundRowCount + " rows shown, page " + getEntryState().getCurrentPageIndex();
        return selection.isEmpty() ? page : page.isEmpty() ? selection : page + "; " + selection;
    }
}
