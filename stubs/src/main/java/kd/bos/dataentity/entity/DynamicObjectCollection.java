/*
 * Stand-in for the platform class kd.bos.dataentity.entity.DynamicObjectCollection, written from this project's callers.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The rows of an entry (or of a query result): a list of DynamicObjects of one row type. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType dynamicObjectType;
    private DynamicObject parent;
    private int startRowIndex;

    public DynamicObjectCollection() {
        this(new DynamicObjectType(), null);
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, DynamicObject parent) {
        this.dynamicObjectType = dynamicObjectType;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, DynamicObject parent, List<DynamicObject> rows) {
        this(dynamicObjectType, parent);
        if (rows != null) {
            addAll(rows);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setStartRowIndex(int startRowIndex) {
        this.startRowIndex = startRowIndex;
    }

    /** Creates a row of this collection's type, adds it and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(dynamicObjectType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }
}
