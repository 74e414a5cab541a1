// Stand-in for the host platform's simple property: reads and writes one value of a DynamicObject.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.*;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final Class<?> propertyType;
    private DynamicObjectType parent;
    // 合并行时取值累加（数量、金额）
    private boolean summable;

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() { return name; }

    @Override
    public IDataEntityType getParent() { return parent; }

    void setParent(DynamicObjectType parent) { this.parent = parent; }

    @Override
    public Class<?> getPropertyType() { return propertyType; }

    public boolean isSummable() { return summable; }
    public void setSummable(boolean summable) { this.summable = summable; }

    @Override
    public Object getValue(Object dataEntity) { return ((DynamicObject) dataEntity).get(name); }

    @Override
    public Object getValueFast(Object dataEntity) { return getValue(dataEntity); }

    @Override
    public void setValue(Object dataEntity, Object value) { ((DynamicObject) dataEntity).set(name, value); }

    @Override
    public String toString() { return name; }
}
