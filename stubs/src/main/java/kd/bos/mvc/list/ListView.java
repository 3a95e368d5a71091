/*
 * Stand-in for the platform class kd.bos.mvc.list.ListView, written from this project's callers.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;
import kd.bos.standin.MetadataFiles;
import kd.bos.standin.Rows;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * A list of an entity's objects: the show parameter's filter plus the filters the plug-ins add
 * (setFilter), each cell of a row shown through packageData (the event's source is its column); rows are
 * chosen with the grid "billlistap".
 */
public class ListView extends AbstractFormView implements IListView {

    /** The key of the list's grid. */
    public static final String BILL_LIST = "billlistap";

    /** The cells packageData turned the link off in, as "row:column". */
    private final java.util.Set<String> noLinkCells = new java.util.HashSet<>();

    public ListView(ListShowParameter parameter, JSONObject metadata) {
        super(parameter, metadata);
    }

    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    /** The entity a list's bill form shows: the one its metadata names ("entity", a layout of it), else itself. */
    public static String entityOf(String billFormId) {
        String entity = MetadataFiles.exists(billFormId) ? MetadataFiles.read(billFormId).getString("entity") : null;
        return entity == null ? billFormId : entity;
    }

    @Override
    public String getEntityId() {
        return entityOf(getBillFormId());
    }

    public BillList billList() {
        return getControl(BILL_LIST);
    }

    /** Queries the rows again with the current filters. */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        SetFilterEvent event = new SetFilterEvent(this);
        fire(plugin -> {
            if (plugin instanceof HRDataBaseList) {
                ((HRDataBaseList) plugin).setFilter(event);
            }
        });
        filters.addAll(event.getQFilters());
        // the list form's own preset filter ("filters": [[field, operator, value], ...] in its metadata)
        com.alibaba.fastjson.JSONArray preset = metadata.getJSONArray("filters");
        for (int i = 0; preset != null && i < preset.size(); i++) {
            com.alibaba.fastjson.JSONArray condition = preset.getJSONArray(i);
            filters.add(new QFilter(condition.getString(0), condition.getString(1), condition.get(2)));
        }
        String orderBy = event.getOrderBy() != null ? event.getOrderBy()
            : ((ListShowParameter) parameter).getListFilterParameter().getOrderBy();
        List<DynamicObject> rows = Rows.order(DataStore.find(getEntityId(), filters.toArray(new QFilter[0])), orderBy);
        // each cell of a row is packaged on its own: the event's source is the column of the cell
        List<AbstractColumnDesc> columns = new ArrayList<>();
        for (IDataEntityProperty property : model.getDataEntityType().getProperties()) {
            if (!(property instanceof EntryProp)) {
                columns.add(new AbstractColumnDesc(property.getName()));
            }
        }
        noLinkCells.clear();
        for (int i = 0; i < rows.size(); i++) {
            for (AbstractColumnDesc column : columns) {
                PackageDataEvent packageEvent = new PackageDataEvent(column, rows.get(i));
                fire(plugin -> {
                    if (plugin instanceof HRDataBaseList) {
                        ((HRDataBaseList) plugin).packageData(packageEvent);
                    }
                });
                for (String key : packageEvent.getNoLinkKey()) {
                    noLinkCells.add(i + ":" + key);
                }
            }
        }
        billList().setRows(rows);
        clearSelection();
    }

    /** Whether a cell of a row shows a link (packageData may turn it off). */
    public boolean isLink(int row, String key) {
        return !noLinkCells.contains(row + ":" + key);
    }

    public void clearSelection() {
        billList().getEntryState().setSelectedRows(new int[0]);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return billList().getSelectedRows();
    }

    @Override
    public ITreeListView getTreeListView() {
        return null;
    }

    @Override
    public void updateView(String key) {
        if (BILL_LIST.equals(key)) {
            refresh();
        }
    }

    /**
     * A list's own operation type "exportlist" (kd.bos.standin.ListExport), else those of every form; after a
     * successful delete the list is reloaded.
     */
    @Override
    protected kd.bos.entity.operate.result.OperationResult execute(String type, kd.bos.form.operate.FormOperate operate,
        JSONObject operation) {
        if ("exportlist".equals(type)) {
            kd.bos.standin.ListExport.export(this);
            return new kd.bos.entity.operate.result.OperationResult();
        }
        kd.bos.entity.operate.result.OperationResult result = super.execute(type, operate, operation);
        if ("delete".equals(type) && result.isSuccess()) {
            refresh();
        }
        return result;
    }

    /** An entity operation of a list runs on the chosen rows. */
    @Override
    protected DynamicObject[] targets(String type) {
        List<DynamicObject> chosen = new ArrayList<>();
        for (Object pk : getSelectedRows().getPrimaryKeyValues()) {
            DynamicObject object = DataStore.get(getEntityId(), pk);
            if (object != null) {
                chosen.add(object);
            }
        }
        return chosen.toArray(new DynamicObject[0]);
    }

    @Override
    public Control fieldControl(String key) {
        if (BILL_LIST.equals(key)) {
            BillList list = new BillList();
            list.setEntityId(getEntityId());
            return list;
        }
        return super.fieldControl(key);
    }
}
