/*
 * Stand-in for the platform class kd.bos.form.control.events.FilterContainerInitEvent, written from this project's callers.
 */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.field.ComboItem;

/** The filter panel of a list is being built: its columns. */
public class FilterContainerInitEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<FilterColumn> schemeFilterColumns = new ArrayList<>();

    public FilterContainerInitEvent(Object source) {
        super(source);
    }

    /**
     * Adds a column to the panel; a column of a drop-down field of the panel's entity gets that
     * field's items (which a plug-in may then narrow).
     */
    public void addFilterColumn(FilterColumn column) {
        if (getSource() instanceof FilterContainer && ((FilterContainer) getSource()).getEntityId() != null
            && column.getComboItems().isEmpty()) {
            IDataEntityProperty property = EntityMetadataCache.getDataEntityType(((FilterContainer) getSource())
                .getEntityId()).getProperties().get(column.getFieldName());
            if (property instanceof ComboProp) {
                for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                    column.getComboItems().add(new ComboItem(item.getName(), item.getValue()));
                }
            }
        }
        (column instanceof SchemeFilterColumn ? schemeFilterColumns : commonFilterColumns).add(column);
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
