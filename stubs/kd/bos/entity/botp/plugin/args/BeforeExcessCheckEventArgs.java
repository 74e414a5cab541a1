// Stand-in for the host platform's before-excess-check event: plugins may cancel the check of a source row.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.*;
import kd.bos.entity.botp.WriteBackRuleElement;

public class BeforeExcessCheckEventArgs extends ExcessCheckEventArgs {
    private boolean cancel;

    public BeforeExcessCheckEventArgs(WriteBackRuleElement rule, BillEntityType srcSubMainType, EntityType srcEntityType,
            DynamicObject srcActiveRow, EntityType targetEntityType, DynamicObject targetActiveRow) {
        super(rule, srcSubMainType, srcEntityType, srcActiveRow, targetEntityType, targetActiveRow);
    }

    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
