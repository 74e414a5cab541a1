// Stand-in for the host platform's text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.validate.*;

public class VarcharProp extends DynamicProperty implements IValidatorHanlder {
    public VarcharProp(String name) { super(name, String.class); }

    @Override
    public ValueComparator getValueComparator() { return v -> v == null || v.toString().trim().isEmpty(); }
}
