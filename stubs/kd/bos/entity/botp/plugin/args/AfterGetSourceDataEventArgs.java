// Stand-in for the host platform's after-get-source-data event: plugins may change the source rows.
package kd.bos.entity.botp.plugin.args;

import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AfterGetSourceDataEventArgs {
    private final List<DynamicObject> sourceRows;
    private final Map<String, DynamicProperty> fldProperties;

    public AfterGetSourceDataEventArgs(List<DynamicObject> sourceRows, Map<String, DynamicProperty> fldProperties) {
        this.sourceRows = sourceRows;
        this.fldProperties = fldProperties;
    }

    public List<DynamicObject> getSourceRows() { return sourceRows; }
    public Map<String, DynamicProperty> getFldProperties() { return fldProperties; }
}
