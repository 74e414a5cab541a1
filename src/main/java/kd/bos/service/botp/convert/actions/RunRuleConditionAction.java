package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.service.botp.convert.BillAndRule;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertReportManager;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.ConvertRuleCompiler;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 执行状态下推条件：尚未匹配规则的源单，单头符合本规则状态条件的使用本规则
 */
public class RunRuleConditionAction extends AbstractConvertAction {

    public RunRuleConditionAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        ConvertReportManager reporter = this.resultManager.getReporter();
        List<Object> waitBillIds = new ArrayList<>();
        for (BillAndRule bill : reporter.getBillAndRules()) {
            if (StringUtils.isBlank(bill.getRuleId())) {
                waitBillIds.add(bill.getBillId());
            }
        }
        Map<String, DynamicObject> heads = loadBillHeads(waitBillIds);
        boolean matched = false;
        boolean allMatched = true;
        for (BillAndRule bill : reporter.getBillAndRules()) {
            if (StringUtils.isNotBlank(bill.getRuleId())) {
                continue;
            }
            DynamicObject head = heads.get(String.valueOf(bill.getBillId()));
            if (head == null || !passRuleCondition(head)) {
                allMatched = false;
                continue;
            }
            bill.setRuleId(this.ruleContext.getRule().getId());
            this.ruleContext.getBills().add(bill);
            createBillReport(reporter, bill.getBillId(), head);
            matched = true;
        }
        if (allMatched) {
            this.resultManager.setSkipNextRule(true);
        }
        if (!matched) {
            this.setSkipNextAction(true);
        }
    }

    // 源单单头是否符合本规则的状态条件
    protected boolean passRuleCondition(DynamicObject head) {
        ConvertRuleCompiler ruleCompiler = this.ruleContext.getRuleCompiler();
        return ruleCompiler.getRuleConditionCompiler().executeCondition(ruleCompiler.getHeadFldPropertys(), head);
    }

    // 加载源单：请求自带源单数据时优先使用，其余从数据库加载；按内码字符串索引
    protected Map<String, DynamicObject> loadBillHeads(List<Object> billIds) {
        Map<String, DynamicObject> heads = new HashMap<>();
        if (billIds.isEmpty()) {
            return heads;
        }
        List<DynamicObject> mockBills = this.context.getInputArgs() instanceof PushArgs
                ? ((PushArgs) this.context.getInputArgs()).getMockSourceBills() : null;
        if (mockBills != null) {
            for (DynamicObject mockBill : mockBills) {
                if (mockBill != null) {
                    heads.put(String.valueOf(mockBill.getPkValue()), mockBill);
                }
            }
        }
        List<Object> loadIds = new ArrayList<>();
        for (Object billId : billIds) {
            if (!heads.containsKey(String.valueOf(billId))) {
                loadIds.add(billId);
            }
        }
        if (!loadIds.isEmpty()) {
            for (DynamicObject bill : BusinessDataServiceHelper.load(loadIds.toArray(), this.context.getSourceMainType())) {
                heads.put(String.valueOf(bill.getPkValue()), bill);
            }
        }
        return heads;
    }

    // 源单报告：记录单据编号与所用规则
    private void createBillReport(ConvertReportManager reporter, Object billId, DynamicObject head) {
        BillEntityType srcMainType = this.context.getSourceMainType();
        String billNoKey = srcMainType.getBillNo();
        String billNo = StringUtils.isNotBlank(billNoKey) && head.containsProperty(billNoKey) ? head.getString(billNoKey) : null;
        SourceBillReport report = reporter.getBillReport(billId);
        if (report == null) {
            reporter.createBillReport(billId, billNo == null ? String.valueOf(billId) : billNo, this.ruleContext.getRule());
        } else {
            report.setRuleId(this.ruleContext.getRule().getId());
            report.setRuleName(this.ruleContext.getRule().getName());
        }
    }
}
