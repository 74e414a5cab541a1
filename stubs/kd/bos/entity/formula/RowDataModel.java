// Stand-in for the host platform's row data model: field values of one row, falling back to its parent rows.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class RowDataModel {
    private final String entityKey;
    private final MainEntityType mainType;
    private DynamicObject rowContext;

    public RowDataModel(String entityKey, MainEntityType mainType) {
        this.entityKey = entityKey;
        this.mainType = mainType;
    }

    public void setRowContext(DynamicObject row) { this.rowContext = row; }
    public String getEntityKey() { return entityKey; }
    public MainEntityType getMainType() { return mainType; }

    public Object getValue(String fieldKey) {
        DynamicObject row = owner(fieldKey);
        return row == null ? null : row.get(fieldKey);
    }

    public boolean containsField(String fieldKey) { return owner(fieldKey) != null; }

    private DynamicObject owner(String fieldKey) {
        DynamicObject row = rowContext;
        while (row != null && !row.containsProperty(fieldKey)) row = row.getParent() instanceof DynamicObject ? (DynamicObject) row.getParent() : null;
        return row;
    }
}
