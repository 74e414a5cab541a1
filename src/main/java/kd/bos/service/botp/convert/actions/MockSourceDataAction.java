/*
 * Keeps only those request mock bills whose primary key, as a string, is one of the current rule's
 * bill ids, and stores them on the rule context.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.botp.convert.BillAndRule;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

// 请求自带源单数据（Mock）时，把本规则匹配到的单据的数据交给后续取数动作，代替数据库中的单据
public class MockSourceDataAction extends AbstractConvertAction {

    public MockSourceDataAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        Set<String> billIds = new HashSet<>();
        for (BillAndRule bill : this.ruleContext.getBills()) {
            billIds.add(String.valueOf(bill.getBillId()));
        }
        List<DynamicObject> ruleBills = new ArrayList<>();
        if (getRequestMockBills() != null) {
            for (DynamicObject mockBill : getRequestMockBills()) {
                // Null entries in the mock list are skipped.
                if (mockBill != null && billIds.contains(String.valueOf(mockBill.getPkValue()))) {
                    ruleBills.add(mockBill);
                }
            }
        }
        // An empty match is stored as null rather than an empty list.
        this.ruleContext.setMockSourceBills(ruleBills.isEmpty() ? null : ruleBills);
    }
}
