/*
 * Fills the conversion report for source rows. Each row is filed under the bill report of its bill
 * id, which is created on first need with the id as its display text. Error messages are later
 * matched back to recorded rows by row id.
 */
package kd.bos.service.botp.convert.report;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.service.botp.convert.ConvertReportManager;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;

// 把源单行记入其所属源单的报告：关联实体行记入关联分录报告
public class SourceRowReportBuilder implements IBuildDetailReport {

    @Override
    public void addLinkRow(ConvertReportManager reportManager, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        SourceBillReport billReport = getBillReport(reportManager, sourceRow);
        Object seq = sourceRow.get(LinkEntityMap.ROW_SEQ);
        // Without a row sequence, the position falls back to the number of rows already listed
        // plus one, so two recorded rows give 3.
        billReport.getLinkEntityRowReports().add(new SourceRowReport(sourceRow.get(LinkEntityMap.ROW_ID),
                seq == null ? billReport.getLinkEntityRowReports().size() + 1 : ((Number) seq).intValue()));
    }

    @Override
    public void addErrorReport(ConvertReportManager reportManager, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, String message) {
        Object rowId = sourceRow.get(LinkEntityMap.ROW_ID);
        // Every recorded row with a matching id gets the message. If none matches, the message is
        // dropped.
        for (SourceRowReport rowReport : getBillReport(reportManager, sourceRow).getLinkEntityRowReports()) {
            if (rowReport.getRowId().equals(rowId)) {
                rowReport.setFailMessage(message);
            }
        }
    }

    private SourceBillReport getBillReport(ConvertReportManager reportManager, DynamicObject sourceRow) {
        Object billId = sourceRow.get(LinkEntityMap.BILL_ID);
        SourceBillReport billReport = reportManager.getBillReport(billId);
        // Reuses an existing bill report, so the rows of one bill accumulate in a single report.
        return billReport != null ? billReport : reportManager.createBillReport(billId, String.valueOf(billId), null);
    }
}
