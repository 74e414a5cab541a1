/*
 * Prepares one write-back rule item for evaluation. The constructor finds the item's source field
 * on the source bill type and compiles the item's target formula against the target bill type.
 * getValue then evaluates that formula on the current row of a RowDataModel.
 */
package kd.bos.service.botp.track.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.WriteBackRuleItem;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.exception.KDBizException;
import kd.bos.service.botp.track.getvaluemode.GetFormulaValue;

public class WRuleItemCompiler {

    private final WriteBackRuleItem item;
    private final IDataEntityProperty sourceField;
    private final GetFormulaValue valueMode;

    public WRuleItemCompiler(WriteBackRuleItem item, BillEntityType targetMainType, BillEntityType srcMainType) {
        this.item = item;
        this.sourceField = srcMainType.findProperty(item.getSourceField());
        // An unknown source field stops construction with a business exception that names the bill
        // and the field, so a built compiler always holds a resolved field.
        if (sourceField == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("在单据(%1$s)上找不到字段(%2$s)",
                    "WRuleItemCompiler_0", "bos-mservice-botp"), srcMainType.getDisplayName(), item.getSourceField()));
        }
        this.valueMode = new GetFormulaValue(targetMainType, item.getTargetFormula(), FunctionManage.get());
    }

    public WriteBackRuleItem getItem() {
        return item;
    }

    public IDataEntityProperty getSourceField() {
        return sourceField;
    }

    // 空值按 0
    public BigDecimal getValue(RowDataModel rowDataModel) {
        Object value = valueMode.getValue(rowDataModel);
        // The formula result is parsed from its string form, so an Integer 4 becomes 4 and a
        // Double 2.5 becomes 2.5.
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
