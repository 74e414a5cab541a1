/*
 * Appends the rule's target bills to the request's target data objects, and the head-level
 * extended entities to the request's array. It then makes sure each source bill feeding those
 * targets has a conversion report. Nothing happens when the rule built no target bills.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertReportManager;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;

// 把本规则生成的目标单及其表头扩展数据并入整个请求的转换结果
public class MergePushResultAction extends AbstractConvertAction {

    public MergePushResultAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        List<DynamicObject> targetBills = this.ruleContext.getTargetBills();
        if (targetBills.isEmpty()) {
            return;
        }
        this.resultManager.getTargetDataObjects().addAll(targetBills);
        ExtendedDataEntity[] heads = this.getTargetExtendedDataEntities().FindByEntityKey(this.context.getTargetMainType().getName());
        // The array is copied into a list, extended and written back, so heads from earlier rules
        // stay ahead of this rule's heads.
        List<ExtendedDataEntity> all = new ArrayList<>(Arrays.asList(this.resultManager.getExtendedDataEntities()));
        all.addAll(Arrays.asList(heads));
        this.resultManager.setExtendedDataEntities(all.toArray(new ExtendedDataEntity[0]));

        // 生成了目标单的源单保留（或补建）其转换报告
        ConvertReportManager reporter = this.resultManager.getReporter();
        for (DynamicObject targetBill : targetBills) {
            // Each target's sources come from the map filled when its head was created. Because
            // the check runs before each create, several rows of one bill produce at most one
            // report.
            for (DynamicObject sourceRow : this.ruleContext.getTargetRowSources().get(targetBill)) {
                Object billId = sourceRow.get(LinkEntityMap.BILL_ID);
                if (!hasReport(reporter, billId)) {
                    reporter.createBillReport(billId, String.valueOf(billId), this.ruleContext.getRule());
                }
            }
        }
    }

    /**
     * A linear search that compares ids as strings, so a Long id and its string form match.
     */
    private static boolean hasReport(ConvertReportManager reporter, Object billId) {
        for (SourceBillReport report : reporter.getBillReports()) {
            if (String.valueOf(report.getBillId()).equals(String.valueOf(billId))) {
                return true;
            }
        }
        return false;
    }
}
