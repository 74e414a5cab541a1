/*
 * Sets close status on source rows after write-back. For each rule and each of its executed source
 * rows, it evaluates the rule's close-status formula and, when that gives a value, records a close
 * item for the row that holds the status field.
 */
package kd.bos.service.botp.track.wblogicunit;

import java.util.List;

import kd.bos.entity.formula.RowDataModel;
import kd.bos.service.botp.track.WriteBackContext;
import kd.bos.service.botp.track.bizentity.BillCloseItem;
import kd.bos.service.botp.track.bizentity.WRule;
import kd.bos.service.botp.track.bizentity.WSRow;
import kd.bos.service.botp.track.helper.WRuleCompiler;

class CloseStatusLogic extends AbstractWriteBackLogicUnit {

    public CloseStatusLogic(WriteBackContext writeBackContext) {
        super(writeBackContext);
    }

    @Override
    public void doWriteBack(RowDataModel rowDataModel, List<WRule> wRules) {
        for (WRule wRule : wRules) {
            WRuleCompiler rule = writeBackContext.getRules().get(wRule.getRuleVerId());
            for (WSRow wsRow : wRule.getExecuteSourceRows().values()) {
                // getCloseStatus reads the model, so the model is pointed at this source row
                // first.
                rowDataModel.setRowContext(wsRow.getSrcActiveRow());
                Object status = rule.getCloseStatus(rowDataModel);
                if (status != null) {
                    String field = rule.getRule().getCloseStatusField();
                    BillCloseItem item = new BillCloseItem(getFieldRow(wsRow.getSrcActiveRow(), field), field, status);
                    // 同一行以最后一次反写后的状态为准
                    writeBackContext.getSourceBillInfo().getBillCloseItems().remove(item);
                    writeBackContext.getSourceBillInfo().addBillCloseItem(item);
                }
            }
        }
    }
}
