/*
 * Base of the write-back steps. Each step shares one WriteBackContext and applies a list of rules
 * to the source rows through a RowDataModel, and create builds the steps in a fixed order.
 */
package kd.bos.service.botp.track.wblogicunit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.service.botp.track.WriteBackContext;
import kd.bos.service.botp.track.bizentity.WRule;
import kd.bos.service.botp.track.bizentity.WSRow;

public abstract class AbstractWriteBackLogicUnit {

    protected final WriteBackContext writeBackContext;

    protected AbstractWriteBackLogicUnit(WriteBackContext writeBackContext) {
        this.writeBackContext = writeBackContext;
    }

    /**
     * WriteValueLogic comes first, and CloseStatusLogic comes last; CloseStatusLogic evaluates its
     * formula on the same source rows that WriteValueLogic changes.
     */
    public static List<AbstractWriteBackLogicUnit> create(WriteBackContext writeBackContext) {
        return List.of(new WriteValueLogic(writeBackContext), new ExcessCheckLogic(writeBackContext),
                new CloseStatusLogic(writeBackContext));
    }

    public abstract void doWriteBack(RowDataModel rowDataModel, List<WRule> wRules);

    protected EntityType getSrcEntityType(WSRow wsRow) {
        return (EntityType) wsRow.getSrcActiveRow().getDataEntityType();
    }

    // 字段所在的行：源行或其上级（如单头字段）
    protected static DynamicObject getFieldRow(DynamicObject row, String field) {
        DynamicObject fieldRow = row;
        // Walks up the parents until one has the field; if none does, the topmost DynamicObject
        // reached is returned rather than null.
        while (!fieldRow.containsProperty(field) && fieldRow.getParent() instanceof DynamicObject) {
            fieldRow = (DynamicObject) fieldRow.getParent();
        }
        return fieldRow;
    }
}
