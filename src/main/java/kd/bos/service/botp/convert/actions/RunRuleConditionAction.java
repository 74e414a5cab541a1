/*
 * Assigns the current rule to source bills that no earlier rule has claimed, when the bill header
 * passes the rule's state condition. It first collects the ids of unassigned bills from the
 * reporter and loads their headers in one call. It then walks the bill list again, and for each
 * passing bill records the rule id on the bill, in the logger and in the rule context, and creates
 * its bill report. When every unassigned bill matched, later rules are skipped; when the rule
 * context ends up with no bills, the next action is skipped.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.service.botp.convert.BillAndRule;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertReportManager;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.ConvertRuleCompiler;

// 执行状态下推条件：尚未匹配规则的源单，单头符合本规则状态条件的使用本规则，并建立其源单报告
public class RunRuleConditionAction extends AbstractConvertAction {

    public RunRuleConditionAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        ConvertReportManager reporter = this.resultManager.getReporter();
        List<Object> waitBillIds = new ArrayList<>();
        for (BillAndRule bill : reporter.getBillAndRules()) {
            if (StringUtils.isBlank(bill.getRuleId())) {
                waitBillIds.add(bill.getBillId());
            }
        }
        // Headers come back keyed by the string form of the bill id, which is why the lookup below
        // uses String.valueOf on the id.
        Map<String, DynamicObject> heads = loadSourceBills(waitBillIds, getRequestMockBills());
        String billNoKey = this.context.getSourceMainType().getBillNo();
        boolean allMatched = true;
        for (BillAndRule bill : reporter.getBillAndRules()) {
            if (StringUtils.isNotBlank(bill.getRuleId())) {
                continue;
            }
            DynamicObject head = heads.get(String.valueOf(bill.getBillId()));
            // A header missing from the loaded map counts the same as failing the condition: the
            // bill stays unassigned for a later rule and allMatched turns false.
            if (head == null || !passRuleCondition(head)) {
                allMatched = false;
                continue;
            }
            bill.setRuleId(this.ruleContext.getRule().getId());
            this.resultManager.getLogger().addRuleId(bill.getRuleId());
            this.ruleContext.getBills().add(bill);
            // The report falls back to the bill id as its number when the source type has no
            // bill-number field or the header lacks that property.
            String billNo = StringUtils.isNotBlank(billNoKey) && head.containsProperty(billNoKey) ? head.getString(billNoKey) : null;
            reporter.createBillReport(bill.getBillId(), billNo == null ? String.valueOf(bill.getBillId()) : billNo, this.ruleContext.getRule());
        }
        // allMatched also stays true when no bill was waiting at all, so that case skips the next
        // rule as well.
        if (allMatched) {
            this.resultManager.setSkipNextRule(true);
        }
        // Checks the rule context's whole bill list, so the next action is skipped only when this
        // rule holds no bills.
        this.setSkipNextAction(this.ruleContext.getBills().isEmpty());
    }

    // 源单单头是否符合本规则的状态条件
    protected boolean passRuleCondition(DynamicObject head) {
        // Evaluates the lazily compiled state condition against the header using the compiler's
        // header-level field property map.
        ConvertRuleCompiler ruleCompiler = this.ruleContext.getRuleCompiler();
        return ruleCompiler.getRuleConditionCompiler().executeCondition(ruleCompiler.getHeadFldPropertys(), head);
    }
}
