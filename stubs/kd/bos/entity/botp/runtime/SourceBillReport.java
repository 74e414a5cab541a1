// Stand-in for the host platform's source bill report: the rule a bill used, and its bill and row failures.
package kd.bos.entity.botp.runtime;

import java.util.*;

public class SourceBillReport {
    private final Object billId;
    private final String billNo;
    private String ruleId;
    private String ruleName;
    private final List<String> failMessages = new ArrayList<>();
    private final List<SourceRowReport> linkEntityRowReports = new ArrayList<>();
    private final List<SourceRowReport> dependEntityRowReports = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();

    public SourceBillReport(Object billId, String billNo) {
        this.billId = billId;
        this.billNo = billNo;
    }

    public Object getBillId() { return billId; }
    public String getBillNo() { return billNo; }
    public String getRuleId() { return ruleId; }
    public void setRuleId(String ruleId) { this.ruleId = ruleId; }
    public String getRuleName() { return ruleName; }
    public void setRuleName(String ruleName) { this.ruleName = ruleName; }
    public List<String> getFailMessages() { return failMessages; }
    public List<SourceRowReport> getLinkEntityRowReports() { return linkEntityRowReports; }
    public List<SourceRowReport> getDependEntityRowReports() { return dependEntityRowReports; }

    public boolean isFullSuccess() {
        return failMessages.isEmpty() && linkEntityRowReports.stream().allMatch(SourceRowReport::isSuccess)
                && dependEntityRowReports.stream().allMatch(SourceRowReport::isSuccess);
    }

    public void copyReportToList() {
        messages.clear();
        messages.addAll(failMessages);
        for (SourceRowReport row : linkEntityRowReports) {
            if (!row.isSuccess()) messages.add(row.getSeq() + ": " + row.getFailMessage());
        }
    }

    public List<String> getMessages() { return messages; }

    @Override
    public String toString() { return billNo + (isFullSuccess() ? ": OK" : ": " + String.join("; ", messages)); }
}
