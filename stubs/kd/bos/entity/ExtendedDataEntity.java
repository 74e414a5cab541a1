// Stand-in for the host platform's extended data entity: a row plus its bill index and extra values.
package kd.bos.entity;

import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final Map<String, Object> values = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() { return dataEntity; }
    public int getDataEntityIndex() { return dataEntityIndex; }
    public int getRowIndex() { return rowIndex; }
    public Object getValue(String key) { return values.get(key); }
    public void setValue(String key, Object value) { values.put(key, value); }

    public Object getBillPkId() {
        DynamicObject bill = dataEntity;
        while (bill.getParent() instanceof DynamicObject) bill = (DynamicObject) bill.getParent();
        return bill.getPkValue();
    }
}
