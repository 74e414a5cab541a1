// Stand-in for the host platform's data object: the values of one row of an entity type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.*;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.*;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) { this.type = type; }
    public DynamicObjectType getDataEntityType() { return type; }
    public Object getParent() { return parent; }
    public void setParent(Object parent) { this.parent = parent; }

    public Object get(String name) {
        Object value = values.get(name);
        if (value == null && type.getProperties().get(name) instanceof DynamicCollectionProperty) {
            DynamicCollectionProperty prop = (DynamicCollectionProperty) type.getProperties().get(name);
            value = new DynamicObjectCollection(prop.getItemType(), this);
            values.put(name, value);
        }
        // 基础资料字段的内码按 "字段_id" 读取
        if (value == null && name.endsWith("_id") && !containsProperty(name)) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return value;
    }

    public Object get(IDataEntityProperty property) { return get(property.getName()); }

    public void set(String name, Object value) { values.put(name, value); }

    public boolean containsProperty(String name) { return type.getProperties().containsKey(name); }

    public String getString(String name) { return Objects.toString(get(name), null); }
    public long getLong(String name) { return get(name) == null ? 0L : ((Number) get(name)).longValue(); }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? BigDecimal.ZERO : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Object getPkValue() { return get(type.getPrimaryKey() == null ? "id" : type.getPrimaryKey().getName()); }

    public DynamicObjectCollection getDynamicObjectCollection(String name) { return (DynamicObjectCollection) get(name); }
    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) { return getDynamicObjectCollection(property.getName()); }

    @Override
    public String toString() { return type.getName() + values; }
}
