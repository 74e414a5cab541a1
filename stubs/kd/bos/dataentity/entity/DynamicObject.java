// Stand-in for the host platform's data object: the values of one row of an entity type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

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
        return value;
    }

    public Object get(IDataEntityProperty property) { return get(property.getName()); }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public boolean containsProperty(String name) { return type.getProperties().containsKey(name); }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return get(pk == null ? "id" : pk.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) { return (DynamicObjectCollection) get(name); }
    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) { return getDynamicObjectCollection(property.getName()); }

    @Override
    public String toString() { return type.getName() + values; }
}
