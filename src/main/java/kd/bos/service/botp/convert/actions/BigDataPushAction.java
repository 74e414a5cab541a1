package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.convert.BillAndRule;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 下推并保存：把本规则匹配到的源单分批（每批 1000 张）按下推到缓存的步骤生成目标单，逐批保存，
 * 保存后的目标单内码记入转换结果；一批构建或保存出错时，该批源单报告失败
 */
public class BigDataPushAction extends AbstractConvertAction {

    private static final Log log = LogFactory.getLog(BigDataPushAction.class);

    private static final int BATCH_SIZE = 1000;

    public BigDataPushAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        List<BillAndRule> allBills = new ArrayList<>(this.ruleContext.getBills());
        List<AbstractConvertAction> batchActions = createBatchActions();
        try {
            for (int start = 0; start < allBills.size(); start += BATCH_SIZE) {
                List<BillAndRule> batchBills = allBills.subList(start, Math.min(start + BATCH_SIZE, allBills.size()));
                resetBatch(batchBills);
                try {
                    for (AbstractConvertAction action : batchActions) {
                        action.action();
                    }
                    if (!this.ruleContext.isSkipNextAction()) {
                        saveTargetBills();
                    }
                } catch (RuntimeException e) {
                    log.error(e);
                    String message = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
                    for (BillAndRule bill : batchBills) {
                        this.resultManager.getReporter().failBill(bill.getBillId(), message);
                    }
                }
            }
        } finally {
            this.ruleContext.getBills().clear();
            this.ruleContext.getBills().addAll(allBills);
            this.setSkipNextAction(false);
        }
    }

    // 与下推到缓存相同的构建步骤
    private List<AbstractConvertAction> createBatchActions() {
        List<AbstractConvertAction> actions = new ArrayList<>(16);
        actions.add(new MockSourceDataAction(this.context, this.resultManager));
        actions.add(new LoadSourceDataAction(this.context, this.resultManager));
        actions.add(new LoadDependEntityRowsAction(this.context, this.resultManager));
        actions.add(new RunDataConditionAction(this.context, this.resultManager));
        actions.add(new SortSourceRowsAction(this.context, this.resultManager));
        actions.add(new GroupSourceRowsAction(this.context, this.resultManager));
        actions.add(new CreateTargetBillAction(this.context, this.resultManager));
        actions.add(new CreateLinkEntityRowsAction(this.context, this.resultManager));
        actions.add(new CreateDependEntityRowsAction(this.context, this.resultManager));
        actions.add(new MappingDependFieldAction(this.context, this.resultManager));
        actions.add(new MappingFieldAction(this.context, this.resultManager));
        actions.add(new FillLinkInfoAction(this.context, this.resultManager));
        actions.add(new ExecuteBizRuleAction(this.context, this.resultManager));
        actions.add(new BuildPushLayoutAction(this.context, this.resultManager));
        actions.add(new AttachmentPanelPushAction(this.context, this.resultManager));
        for (AbstractConvertAction action : actions) {
            action.setRuleContext(this.ruleContext);
            action.setRuleResultManager(this.ruleResultManager);
        }
        return actions;
    }

    // 每批开始前清空上一批的中间数据
    private void resetBatch(List<BillAndRule> batchBills) {
        this.ruleContext.getBills().clear();
        this.ruleContext.getBills().addAll(batchBills);
        this.ruleContext.getSourceBills().clear();
        this.ruleContext.getGroupedSourceRows().clear();
        this.ruleContext.getTargetBills().clear();
        this.ruleContext.getTargetRowSources().clear();
        this.ruleContext.setTargetDataEntitySet(null);
        this.setSkipNextAction(false);
    }

    private void saveTargetBills() {
        List<DynamicObject> targetBills = this.ruleContext.getTargetBills();
        if (targetBills.isEmpty()) {
            return;
        }
        DynamicObject[] bills = targetBills.toArray(new DynamicObject[0]);
        SaveServiceHelper.save(bills);
        for (DynamicObject bill : bills) {
            this.resultManager.getTargetBillIds().add(bill.getPkValue());
        }
    }
}
