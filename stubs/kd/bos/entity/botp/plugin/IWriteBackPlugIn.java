// Stand-in for the host platform's write-back plugin contract; every event has an empty default.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.EntityType;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExcessCheckEventArgs;

public interface IWriteBackPlugIn {
    default void setContext(EntityType targetSubMainType, String opType, LinkSetItemElement linkSetItem) {
    }

    default void beforeExcessCheck(BeforeExcessCheckEventArgs e) {
    }

    default void afterExcessCheck(AfterExcessCheckEventArgs e) {
    }
}
