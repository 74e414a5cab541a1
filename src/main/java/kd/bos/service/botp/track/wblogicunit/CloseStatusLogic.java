package kd.bos.service.botp.track.wblogicunit;

import java.util.List;

import kd.bos.entity.formula.RowDataModel;
import kd.bos.service.botp.track.WriteBackContext;
import kd.bos.service.botp.track.bizentity.BillCloseItem;
import kd.bos.service.botp.track.bizentity.SourceBillInfo;
import kd.bos.service.botp.track.bizentity.WRule;
import kd.bos.service.botp.track.bizentity.WSRow;
import kd.bos.service.botp.track.helper.WRuleCompiler;

/**
 * 按规则的关闭条件，登记源行的关闭状态（保存源单时写入）
 */
class CloseStatusLogic extends AbstractWriteBackLogicUnit {

    public CloseStatusLogic(WriteBackContext writeBackContext) {
        super(writeBackContext);
    }

    @Override
    public void doWriteBack(RowDataModel rowDataModel, List<WRule> wRules) {
        SourceBillInfo sourceBillInfo = writeBackContext.getSourceBillInfo();
        for (WRule wRule : wRules) {
            WRuleCompiler rule = writeBackContext.getRules().get(wRule.getRuleVerId());
            for (WSRow wsRow : wRule.getExecuteSourceRows().values()) {
                rowDataModel.setRowContext(wsRow.getSrcActiveRow());
                Object status = rule.getCloseStatus(rowDataModel);
                if (status != null) {
                    String field = rule.getRule().getCloseStatusField();
                    BillCloseItem item = new BillCloseItem(getFieldRow(wsRow.getSrcActiveRow(), field), field, status);
                    // 同一行以最后一次反写后的状态为准
                    sourceBillInfo.getBillCloseItems().remove(item);
                    sourceBillInfo.addBillCloseItem(item);
                }
            }
        }
    }
}
