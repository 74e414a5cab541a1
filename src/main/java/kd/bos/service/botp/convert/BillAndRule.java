/*
 * Holds one selected source bill per distinct bill id, built by
 * ConvertReportManager.initBillAndRules, which appends entry ids to the live list that getEntryIds
 * returns.
 */
package kd.bos.service.botp.convert;

import java.util.ArrayList;
import java.util.List;

// 一张选中的源单及其匹配到的转换规则
public class BillAndRule {
    /**
     * This id is fixed at construction and is the key selections are grouped by.
     */
    private final Object billId;
    // 选中的分录行内码，整单选中时为空
    private final List<Object> entryIds = new ArrayList<>();
    // 选中行所属的实体
    private String entryEntityKey;
    /**
     * Starts null; only setRuleId assigns it.
     */
    private String ruleId;

    public BillAndRule(Object billId) {
        this.billId = billId;
    }

    public Object getBillId() {
        return billId;
    }

    public List<Object> getEntryIds() {
        return entryIds;
    }

    public String getEntryEntityKey() {
        return entryEntityKey;
    }

    public void setEntryEntityKey(String entryEntityKey) {
        this.entryEntityKey = entryEntityKey;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }
}
