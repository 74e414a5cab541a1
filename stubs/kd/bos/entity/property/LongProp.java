// Stand-in for the host platform's long-integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.validate.*;

public class LongProp extends DynamicProperty implements IValidatorHanlder {
    public LongProp(String name) { super(name, Long.class); }

    @Override
    public ValueComparator getValueComparator() { return v -> v == null || ((Number) v).longValue() == 0L; }
}
