/*
 * Merges every bill group into one group and replaces the rule's grouped rows with that single
 * group. It then builds one head from it through CreateTargetBillAction.createTargetBill. With no
 * groups, nothing is built and the target list stays empty.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

// 选单：只构建一张目标单，所有分组的目标单行都进入这张单据，由页面并入正在编辑的单据
public class CreateTargetBillDrawAction extends AbstractConvertAction {

    public CreateTargetBillDrawAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        this.ruleContext.getTargetBills().clear();
        this.ruleContext.setTargetDataEntitySet(null);
        List<List<List<DynamicObject>>> groupedRows = this.ruleContext.getGroupedSourceRows();
        if (groupedRows.isEmpty()) {
            return;
        }
        // 合并为一个分组，后续构建行的动作按 目标单 <-> 分组 一一对应
        List<List<DynamicObject>> allRowGroups = new ArrayList<>();
        // For example, bill groups [[a],[b,c]] and [[d]] become the single group [[a],[b,c],[d]].
        for (List<List<DynamicObject>> billGroup : groupedRows) {
            allRowGroups.addAll(billGroup);
        }
        groupedRows.clear();
        groupedRows.add(allRowGroups);
        CreateTargetBillAction.createTargetBill(this.context, this.ruleContext, allRowGroups);
    }
}
