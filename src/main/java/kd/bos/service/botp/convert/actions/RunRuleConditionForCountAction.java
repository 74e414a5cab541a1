/*
 * Counts which rule each source bill would use, without assigning rules to bills or creating bill
 * reports. Bills not yet in the result manager's bill-to-rule map get their headers loaded, and
 * each header that passes this rule's state condition is mapped to this rule's id. Because that
 * map is shared across rules and bills already in it are left out, an earlier rule's entry is
 * never overwritten. When every bill is in the map, later rules are skipped.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.botp.convert.BillAndRule;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

// 按用户规则计数：尚未计数的源单，单头符合本规则状态条件的记为使用本规则，不生成单据报告
public class RunRuleConditionForCountAction extends RunRuleConditionAction {

    public RunRuleConditionForCountAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        // 只计数，不执行父类的规则匹配
        Map<Object, String> billUseRuleMap = this.resultManager.getBillUseRuleMap();
        List<BillAndRule> bills = this.resultManager.getReporter().getBillAndRules();
        List<Object> waitBillIds = new ArrayList<>();
        for (BillAndRule bill : bills) {
            // Bills counted by an earlier rule are not reloaded or rechecked, so the first rule
            // whose condition passes keeps the bill.
            if (!billUseRuleMap.containsKey(bill.getBillId())) {
                waitBillIds.add(bill.getBillId());
            }
        }
        Map<String, DynamicObject> heads = loadSourceBills(waitBillIds, getRequestMockBills());
        for (Object billId : waitBillIds) {
            // A bill whose header did not load stays out of the map and waits for the next rule.
            DynamicObject head = heads.get(String.valueOf(billId));
            if (head != null && passRuleCondition(head)) {
                billUseRuleMap.put(billId, this.ruleContext.getRule().getId());
            }
        }
        boolean allCounted = true;
        for (BillAndRule bill : bills) {
            // Checks every bill, not only those waiting here, since bills mapped by earlier rules
            // also count toward skipping the next rule.
            allCounted &= billUseRuleMap.containsKey(bill.getBillId());
        }
        if (allCounted) {
            this.resultManager.setSkipNextRule(true);
        }
    }
}
