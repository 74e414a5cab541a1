package kd.bos.service.botp.track.wblogicunit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.service.botp.track.WriteBackContext;
import kd.bos.service.botp.track.bizentity.WRule;
import kd.bos.service.botp.track.bizentity.WSRow;

/**
 * 反写逻辑单元：对一批目标行的反写（同一源单）执行一步
 */
public abstract class AbstractWriteBackLogicUnit {

    protected final WriteBackContext writeBackContext;

    protected AbstractWriteBackLogicUnit(WriteBackContext writeBackContext) {
        this.writeBackContext = writeBackContext;
    }

    /**
     * 依次执行的单元：写入源单、超额检查、关闭状态
     */
    public static List<AbstractWriteBackLogicUnit> create(WriteBackContext writeBackContext) {
        return List.of(new WriteValueLogic(writeBackContext), new ExcessCheckLogic(writeBackContext),
                new CloseStatusLogic(writeBackContext));
    }

    /**
     * @param rowDataModel 源单的行数据模型
     */
    public abstract void doWriteBack(RowDataModel rowDataModel, List<WRule> wRules);

    protected EntityType getSrcEntityType(WSRow wsRow) {
        return (EntityType) wsRow.getSrcActiveRow().getDataEntityType();
    }

    /**
     * 字段所在的行：源行本身或其上级（如单头字段）
     */
    protected static DynamicObject getFieldRow(DynamicObject row, String field) {
        DynamicObject fieldRow = row;
        while (!fieldRow.containsProperty(field) && fieldRow.getParent() instanceof DynamicObject) {
            fieldRow = (DynamicObject) fieldRow.getParent();
        }
        return fieldRow;
    }
}
