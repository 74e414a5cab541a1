// Stand-in for the host platform's write-back plugin proxy: creates the plugins by class name and fires events on each.
package kd.bos.entity.botp.plugin;

import java.util.*;
import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.*;
import kd.bos.entity.botp.plugin.args.*;

public class WriteBackPlugInProxy {
    private final List<IWriteBackPlugIn> plugIns = new ArrayList<>();

    public WriteBackPlugInProxy(List<String> classNames) {
        for (String className : classNames) {
            plugIns.add((IWriteBackPlugIn) TypesContainer.createInstance(className));
        }
    }

    public void setContext(EntityType targetSubMainType, String opType, LinkSetItemElement linkSetItem) {
        plugIns.forEach(p -> p.setContext(targetSubMainType, opType, linkSetItem));
    }

    public void fireBeforeExcessCheck(BeforeExcessCheckEventArgs e) { plugIns.forEach(p -> p.beforeExcessCheck(e)); }

    public void fireAfterExcessCheck(AfterExcessCheckEventArgs e) { plugIns.forEach(p -> p.afterExcessCheck(e)); }
}
