/*
 * Requests a data mutex lock for each of the current rule's source bills that this request has not
 * yet locked, then sorts the bills by the lock outcome. The set of locked ids lives on the result
 * manager, so it is shared by every rule of the request, and ids are compared as strings in both
 * passes. Refused bills are failed and removed; if none remain, later actions are skipped.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.mutex.DataMutex;
import kd.bos.service.botp.convert.BillAndRule;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertReportManager;
import kd.bos.service.botp.convert.ConvertResultManager;

// 对本规则匹配到的源单申请数据互斥锁，锁由 ConvertEngine 在转换结束后（或缓存页面的调用方）释放
public class DataMutexAction extends AbstractConvertAction {

    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

    public DataMutexAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        // Each request entry carries the bill id, a fixed group and operation key, and the source
        // entity name; if every bill is already locked, the batch is sent empty.
        List<Map<String, Object>> requireList = new ArrayList<>();
        for (BillAndRule bill : this.ruleContext.getBills()) {
            String billId = String.valueOf(bill.getBillId());
            // 本次请求已锁定的单据不再重复申请；键与 ConvertEngine.releaseDataMutex 释放时相同
            if (!this.resultManager.getDataMutexSrcBillIds().contains(billId)) {
                requireList.add(Map.of("dataObjId", billId, "groupId", "default_netctrl",
                        "entityKey", this.context.getSourceMainType().getName(), "operationKey", "botp_convert"));
            }
        }
        Map<String, Boolean> lockResults;
        // The mutex client is closed by try-with-resources. Any error is rethrown as a business
        // exception with its message appended, before any bill is touched.
        try (DataMutex dataMutex = DataMutex.create()) {
            lockResults = dataMutex.batchrequire(requireList);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("申请数据对象互斥锁出错: ", "DataMutexAction_1",
                    BOS_MSERVICE_BOTP) + e.getMessage());
        }
        ConvertReportManager reporter = this.resultManager.getReporter();
        String firstFailMessage = null;
        for (Iterator<BillAndRule> iterator = this.ruleContext.getBills().iterator(); iterator.hasNext();) {
            BillAndRule bill = iterator.next();
            String billId = String.valueOf(bill.getBillId());
            if (this.resultManager.getDataMutexSrcBillIds().contains(billId)) {
                continue;
            }
            // A bill missing from the result map counts as refused, since only an explicit TRUE is
            // accepted.
            if (Boolean.TRUE.equals(lockResults.get(billId))) {
                this.resultManager.getDataMutexSrcBillIds().add(billId);
                continue;
            }
            // 锁被拒绝：单据失败并移出本规则，但仍保留匹配的规则，不会再报"无匹配规则"
            String failMessage = String.format(ResManager.loadKDString("单据%s正被其他操作锁定，暂不能转换，请稍后再试。",
                    "DataMutexAction_0", BOS_MSERVICE_BOTP), reporter.getBillReport(bill.getBillId()).getBillNo());
            reporter.failBill(bill.getBillId(), failMessage);
            // Only the first refusal text is kept, for the break message used when every bill
            // fails.
            firstFailMessage = firstFailMessage == null ? failMessage : firstFailMessage;
            iterator.remove();
        }
        if (this.ruleContext.getBills().isEmpty()) {
            this.setSkipNextAction(true);
            reporter.addBreakMessage(this.ruleContext.getRule(), firstFailMessage);
        }
    }
}
