/*
 * Builds one empty target bill head for each bill group from the grouping step, and records for
 * each head the flat list of source rows it came from. doAction resets the rule's targets and then
 * hands each group to the static createTargetBill. The draw variant calls the same method with a
 * single merged group.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.SingleRuleContext;

// 按分组结果构建目标单表头：每个分组一张目标单，表头的来源为该分组的全部源单行
public class CreateTargetBillAction extends AbstractConvertAction {

    public CreateTargetBillAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        // Both are reset so only heads created in this pass remain in the rule context.
        this.ruleContext.getTargetBills().clear();
        this.ruleContext.setTargetDataEntitySet(null);
        for (List<List<DynamicObject>> billGroup : this.ruleContext.getGroupedSourceRows()) {
            createTargetBill(this.context, this.ruleContext, billGroup);
        }
    }

    // 新建一张目标单表头，记录其来源行
    static DynamicObject createTargetBill(ConvertContext context, SingleRuleContext ruleContext, List<List<DynamicObject>> billGroup) {
        DynamicObject targetBill = new DynamicObject(context.getTargetMainType());
        List<DynamicObject> sourceRows = new ArrayList<>();
        // Row groups are flattened in order, so groups [[r1,r2],[r3]] give the sources [r1,r2,r3].
        for (List<DynamicObject> rowGroup : billGroup) {
            sourceRows.addAll(rowGroup);
        }
        ruleContext.getTargetBills().add(targetBill);
        ruleContext.getTargetRowSources().put(targetBill, sourceRows);
        return targetBill;
    }
}
