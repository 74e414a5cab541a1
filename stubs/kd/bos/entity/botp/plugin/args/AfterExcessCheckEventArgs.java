// Stand-in for the host platform's after-excess-check event: plugins may change the excess flag and message.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.*;
import kd.bos.entity.botp.WriteBackRuleElement;

public class AfterExcessCheckEventArgs extends ExcessCheckEventArgs {
    private boolean excess;
    private String message;

    public AfterExcessCheckEventArgs(WriteBackRuleElement rule, BillEntityType srcSubMainType, EntityType srcEntityType,
            DynamicObject srcActiveRow, EntityType targetEntityType, DynamicObject targetActiveRow) {
        super(rule, srcSubMainType, srcEntityType, srcActiveRow, targetEntityType, targetActiveRow);
    }

    public boolean isExcess() { return excess; }
    public void setExcess(boolean excess) { this.excess = excess; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
