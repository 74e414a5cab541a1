// Stand-in for the host platform's property collection: properties by name, in declared order.
package kd.bos.dataentity.metadata;

import java.util.LinkedHashMap;

public class DataEntityPropertyCollection extends LinkedHashMap<String, IDataEntityProperty> {
    private static final long serialVersionUID = 1L;
}
