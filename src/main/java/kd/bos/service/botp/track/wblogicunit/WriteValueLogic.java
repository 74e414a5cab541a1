/*
 * Writes each rule item's value into its source field on every executed source row and records how
 * much the stored value changed. The compiled item is looked up through the context's rules by
 * rule version id and item id, and the value is written on the source row or on the ancestor that
 * holds the field.
 */
package kd.bos.service.botp.track.wblogicunit;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.service.botp.track.WriteBackContext;
import kd.bos.service.botp.track.bizentity.WRule;
import kd.bos.service.botp.track.bizentity.WSRow;
import kd.bos.service.botp.track.helper.WRuleItemCompiler;

class WriteValueLogic extends AbstractWriteBackLogicUnit {

    public WriteValueLogic(WriteBackContext writeBackContext) {
        super(writeBackContext);
    }

    @Override
    public void doWriteBack(RowDataModel rowDataModel, List<WRule> wRules) {
        for (WRule wRule : wRules) {
            WRuleItemCompiler item = writeBackContext.getRules().get(wRule.getRuleVerId()).getItems().get(wRule.getRuleItemId());
            String field = item.getSourceField().getName();
            for (WSRow wsRow : wRule.getExecuteSourceRows().values()) {
                DynamicObject row = getFieldRow(wsRow.getSrcActiveRow(), field);
                BigDecimal oldValue = row.getBigDecimal(field);
                BigDecimal newValue;
                // Add and Lessen move the stored value by the row's value, and any other type
                // replaces it. With 10 stored and a value of 4, Add gives 14, Lessen gives 6 and
                // Cover gives 4.
                switch (item.getItem().getWriteBackType()) {
                    case Add:
                        newValue = oldValue.add(wsRow.getVal());
                        break;
                    case Lessen:
                        newValue = oldValue.subtract(wsRow.getVal());
                        break;
                    default:
                        newValue = wsRow.getVal();
                        break;
                }
                row.set(field, newValue);
                // The result row carries the change rather than the new value, so a stored 10
                // covered by 4 gives -6.
                wRule.getResultSourceRows().put(wsRow.getSId(),
                        new WSRow(wRule, wsRow.getSId(), wsRow.getSrcActiveRow(), newValue.subtract(oldValue)));
            }
        }
    }
}
