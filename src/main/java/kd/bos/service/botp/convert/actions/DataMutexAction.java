package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.exception.KDBizException;
import kd.bos.mutex.DataMutex;
import kd.bos.service.botp.convert.BillAndRule;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertReportManager;
import kd.bos.service.botp.convert.ConvertResultManager;

/**
 * 对本规则匹配到的源单申请数据互斥锁，锁由 ConvertEngine 在转换结束后（或缓存页面的调用方）释放
 */
public class DataMutexAction extends AbstractConvertAction {

    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

    public DataMutexAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        String entityKey = this.context.getSourceMainType().getName();
        List<Map<String, Object>> requireList = new ArrayList<>(this.ruleContext.getBills().size());
        for (BillAndRule bill : this.ruleContext.getBills()) {
            String billId = String.valueOf(bill.getBillId());
            // 本次请求已锁定的单据不再重复申请
            if (!this.resultManager.getDataMutexSrcBillIds().contains(billId)) {
                requireList.add(buildRequireParam(billId, entityKey));
            }
        }
        Map<String, Boolean> lockResults = requireList.isEmpty() ? new HashMap<>() : require(requireList);

        ConvertReportManager reporter = this.resultManager.getReporter();
        String firstFailMessage = null;
        Iterator<BillAndRule> iterator = this.ruleContext.getBills().iterator();
        while (iterator.hasNext()) {
            BillAndRule bill = iterator.next();
            String billId = String.valueOf(bill.getBillId());
            if (this.resultManager.getDataMutexSrcBillIds().contains(billId)) {
                continue;
            }
            if (Boolean.TRUE.equals(lockResults.get(billId))) {
                this.resultManager.getDataMutexSrcBillIds().add(billId);
                continue;
            }
            // 锁被拒绝：单据失败并移出本规则，但仍保留匹配的规则，不会再报"无匹配规则"
            SourceBillReport billReport = reporter.getBillReport(bill.getBillId());
            String billNo = billReport == null ? billId : billReport.getBillNo();
            String failMessage = String.format(ResManager.loadKDString("单据%s正被其他操作锁定，暂不能转换，请稍后再试。",
                    "DataMutexAction_0", BOS_MSERVICE_BOTP), billNo);
            reporter.failBill(bill.getBillId(), failMessage);
            if (firstFailMessage == null) {
                firstFailMessage = failMessage;
            }
            iterator.remove();
        }
        if (this.ruleContext.getBills().isEmpty()) {
            this.setSkipNextAction(true);
            if (firstFailMessage != null) {
                reporter.addBreakMessage(this.ruleContext.getRule(), firstFailMessage);
            }
        }
    }

    // 与 ConvertEngine.releaseDataMutex 释放时使用相同的键
    private Map<String, Object> buildRequireParam(String billId, String entityKey) {
        Map<String, Object> requireParam = new HashMap<>(8);
        requireParam.put("dataObjId", billId);
        requireParam.put("groupId", "default_netctrl");
        requireParam.put("entityKey", entityKey);
        requireParam.put("operationKey", "botp_convert");
        return requireParam;
    }

    private Map<String, Boolean> require(List<Map<String, Object>> requireList) {
        try (DataMutex dataMutex = DataMutex.create()) {
            return dataMutex.batchrequire(requireList);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("申请数据对象互斥锁出错: ", "DataMutexAction_1",
                    BOS_MSERVICE_BOTP) + e.getMessage());
        }
    }
}
