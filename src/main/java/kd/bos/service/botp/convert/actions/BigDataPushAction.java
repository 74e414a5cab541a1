/*
 * The batch steps all share this action's rule context and rule result manager. Each slice is
 * therefore loaded into that context's bill list, and the intermediate lists are cleared before
 * the steps run. A slice whose steps set the skip flag is not saved, and the next slice clears the
 * flag again. The finally block puts the full bill list back and clears the flag even if a step
 * throws, so steps after this one see the original input.
 */
package kd.bos.service.botp.convert.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.service.botp.convert.BillAndRule;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.track.BFTrackerService;

// 下推并保存：源单分批（每批 1000 张）按下推到缓存的步骤生成目标单，经反写保存，内码记入结果；一批保存（含反写）出错时该批源单报告失败
public class BigDataPushAction extends AbstractConvertAction {

    private static final Log log = LogFactory.getLog(BigDataPushAction.class);

    private static final int BATCH_SIZE = 1000;

    public BigDataPushAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        // The list is copied because ruleContext.getBills() is cleared and refilled for each
        // slice. A sublist of the live list would be emptied along with it.
        List<BillAndRule> allBills = new ArrayList<>(this.ruleContext.getBills());
        List<AbstractConvertAction> batchActions = createBatchActions();
        try {
            // Example: 2500 bills give slices [0,1000), [1000,2000) and [2000,2500). Math.min
            // keeps the last slice within bounds, and an empty list runs no slice.
            for (int start = 0; start < allBills.size(); start += BATCH_SIZE) {
                List<BillAndRule> batchBills = allBills.subList(start, Math.min(start + BATCH_SIZE, allBills.size()));
                resetBatch(batchBills);
                for (AbstractConvertAction action : batchActions) {
                    action.action();
                }
                // A slice whose steps asked to skip has no target bills to save, so its lock
                // release and save are left out.
                if (this.ruleContext.isSkipNextAction()) {
                    continue;
                }
                try {
                    saveTargetBills(batchBills);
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
        // Order matters, because each step reads what earlier ones left in the rule context. For
        // example, grouped source rows must exist before link entity rows are created from them,
        // and recorded row sources must exist before depend rows and attachments use them.
        List<AbstractConvertAction> actions = List.of(new MockSourceDataAction(context, resultManager),
                new LoadSourceDataAction(context, resultManager), new LoadDependEntityRowsAction(context, resultManager),
                new RunDataConditionAction(context, resultManager), new SortSourceRowsAction(context, resultManager),
                new GroupSourceRowsAction(context, resultManager), new CreateTargetBillAction(context, resultManager),
                new CreateLinkEntityRowsAction(context, resultManager), new CreateDependEntityRowsAction(context, resultManager),
                new MappingDependFieldAction(context, resultManager), new MappingFieldAction(context, resultManager),
                new CreateOrgCheckAction(context, resultManager), new FillLinkInfoAction(context, resultManager),
                new ExecuteBizRuleAction(context, resultManager), new BuildPushLayoutAction(context, resultManager),
                new AttachmentPanelPushAction(context, resultManager));
        // Steps get this action's rule context and result manager, so they read and write the
        // slice data set up by resetBatch. The same instances are reused for every slice.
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
        // Dropping the cached entity set makes getTargetExtendedDataEntities rebuild it from the
        // new slice's target bills.
        this.ruleContext.setTargetDataEntitySet(null);
        this.setSkipNextAction(false);
    }

    // 目标单经反写保存；反写自行申请源单锁，故先释放本批下推占用的源单锁
    private void saveTargetBills(List<BillAndRule> batchBills) {
        List<Map<String, Object>> locks = new ArrayList<>();
        for (BillAndRule bill : batchBills) {
            // remove returns true only when the id was still recorded, so only locks still held
            // are released, and each of them only once.
            if (this.resultManager.getDataMutexSrcBillIds().remove(String.valueOf(bill.getBillId()))) {
                locks.add(Map.of("dataObjId", String.valueOf(bill.getBillId()), "groupId", "default_netctrl",
                        "entityKey", this.context.getSourceMainType().getName(), "operationKey", "botp_convert"));
            }
        }
        try (DataMutex dataMutex = DataMutex.create()) {
            dataMutex.batchRelease(locks);
        } catch (IOException e) {
            log.error(e);
        }
        DynamicObject[] bills = this.ruleContext.getTargetBills().toArray(new DynamicObject[0]);
        // Ids are read and added only after the save returns, so a slice whose save throws adds
        // none of its ids.
        BFTrackerService.save(bills, null);
        for (DynamicObject bill : bills) {
            this.resultManager.getTargetBillIds().add(bill.getPkValue());
        }
    }
}
