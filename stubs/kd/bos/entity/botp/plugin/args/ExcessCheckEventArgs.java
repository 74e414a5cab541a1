// Stand-in for the host platform's excess check event data: the rule, the source row and the target row.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.*;
import kd.bos.entity.botp.WriteBackRuleElement;

public abstract class ExcessCheckEventArgs {
    private final WriteBackRuleElement rule;
    private final BillEntityType srcSubMainType;
    private final EntityType srcEntityType;
    private final DynamicObject srcActiveRow;
    private final EntityType targetEntityType;
    private final DynamicObject targetActiveRow;

    protected ExcessCheckEventArgs(WriteBackRuleElement rule, BillEntityType srcSubMainType, EntityType srcEntityType,
            DynamicObject srcActiveRow, EntityType targetEntityType, DynamicObject targetActiveRow) {
        this.rule = rule;
        this.srcSubMainType = srcSubMainType;
        this.srcEntityType = srcEntityType;
        this.srcActiveRow = srcActiveRow;
        this.targetEntityType = targetEntityType;
        this.targetActiveRow = targetActiveRow;
    }

    public WriteBackRuleElement getRule() { return rule; }
    public BillEntityType getSrcSubMainType() { return srcSubMainType; }
    public EntityType getSrcEntityType() { return srcEntityType; }
    public DynamicObject getSrcActiveRow() { return srcActiveRow; }
    public EntityType getTargetEntityType() { return targetEntityType; }
    public DynamicObject getTargetActiveRow() { return targetActiveRow; }
}
