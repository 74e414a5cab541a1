/*
 * Keeps the reporting state of one conversion request. initBillAndRules groups the selection into
 * one BillAndRule per bill, and bill reports are created on demand. failBill links the two by
 * finding a bill's report, or creating one, before it records a failure. Break messages are kept
 * separately, keyed by rule id.
 */
package kd.bos.service.botp.convert;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;

// 转换报告管理：选中的源单及其匹配规则、源单转换报告、中断转换的提示
public class ConvertReportManager {
    private final List<BillAndRule> billAndRules = new ArrayList<>();
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final Map<String, String> breakMessages = new LinkedHashMap<>();

    public void initBillAndRules(List<ListSelectedRow> selectedRows) {
        // Clearing first keeps repeated calls from piling up entries.
        billAndRules.clear();
        Map<Object, BillAndRule> bills = new LinkedHashMap<>();
        for (ListSelectedRow row : selectedRows) {
            // Bills keep the order they are first seen in: rows (A, r1), (B, r2), (A, r3) give A
            // with [r1, r3], then B with [r2].
            BillAndRule bill = bills.computeIfAbsent(row.getPrimaryKeyValue(), BillAndRule::new);
            if (row.getEntryPrimaryKeyValue() != null) {
                bill.getEntryIds().add(row.getEntryPrimaryKeyValue());
                // A row with no entry key still creates its bill, with an empty id list; when rows
                // carry different entity keys, the last one wins.
                bill.setEntryEntityKey(row.getEntryEntityKey());
            }
        }
        billAndRules.addAll(bills.values());
    }

    public List<BillAndRule> getBillAndRules() {
        return billAndRules;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public SourceBillReport getBillReport(Object billId) {
        // This is a linear scan that returns null when no report has the given bill id.
        for (SourceBillReport report : billReports) {
            if (report.getBillId().equals(billId)) {
                return report;
            }
        }
        return null;
    }

    public SourceBillReport createBillReport(Object billId, String billNo, ConvertRuleElement rule) {
        SourceBillReport report = new SourceBillReport(billId, billNo);
        if (rule != null) {
            report.setRuleId(rule.getId());
            report.setRuleName(rule.getName());
        }
        billReports.add(report);
        return report;
    }

    public void failBill(Object billId, String message) {
        SourceBillReport report = getBillReport(billId);
        if (report == null) {
            // Without a report, one is created with the id text standing in as the bill number and
            // no rule attached.
            report = createBillReport(billId, String.valueOf(billId), null);
        }
        report.getFailMessages().add(message);
    }

    public Map<String, String> getBreakMessages() {
        return breakMessages;
    }

    public void addBreakMessage(ConvertRuleElement rule, String message) {
        // Only one message is kept per rule; a later call for the same rule id replaces the
        // earlier one.
        breakMessages.put(rule.getId(), message);
    }
}
