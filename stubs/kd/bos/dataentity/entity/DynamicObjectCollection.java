// Stand-in for the host platform's row collection: rows of a child entity, each knowing its parent.
package kd.bos.dataentity.entity;

import java.util.*;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType itemType;
    private final transient Object parent;
    private final transient List<DynamicObject> deleteRows = new ArrayList<>();

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public Object getParent() { return parent; }
    /**
     * Removing rows never fills this list in this stub, unlike the platform, which records deleted
     * rows here.
     */
    public List<DynamicObject> getDeleteRows() { return deleteRows; }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        row.setParent(parent);
        return super.add(row);
    }

    @Override
    public boolean equals(Object o) { return this == o; }

    @Override
    public int hashCode() { return System.identityHashCode(this); }
}
