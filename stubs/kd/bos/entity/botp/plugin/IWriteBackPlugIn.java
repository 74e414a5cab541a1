// Stand-in for the host platform's write-back plugin contract; every event has an empty default.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.*;
import kd.bos.entity.botp.plugin.args.*;

public interface IWriteBackPlugIn {
    default void setContext(EntityType targetSubMainType, String opType, LinkSetItemElement linkSetItem) {}

    default void beforeExcessCheck(BeforeExcessCheckEventArgs e) {}

    default void afterExcessCheck(AfterExcessCheckEventArgs e) {}
}
