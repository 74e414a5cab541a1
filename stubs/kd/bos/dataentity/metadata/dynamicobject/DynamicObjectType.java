// Stand-in for the host platform's dynamic object type: a named set of properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.*;

public class DynamicObjectType implements IDataEntityType {
    protected String name;
    private DynamicObjectType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private IDataEntityProperty primaryKey;

    public DynamicObjectType(String name) { this.name = name; }

    @Override
    public String getName() { return name; }
    public DynamicObjectType getParent() { return parent; }
    public void setParent(DynamicObjectType parent) { this.parent = parent; }

    @Override
    public DataEntityPropertyCollection getProperties() { return properties; }

    public <T extends DynamicProperty> T addProperty(T property) {
        property.setParent(this);
        properties.put(property.getName(), property);
        return property;
    }

    public IDataEntityProperty getPrimaryKey() { return primaryKey; }

    public <T extends DynamicProperty> T setPrimaryKey(T property) {
        this.primaryKey = addProperty(property);
        return property;
    }

    @Override
    public String toString() { return name; }
}
