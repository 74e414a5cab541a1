/*
 * When the rule forbids pushing again, removes from the rule's bills what saved target bills
 * already reference. It first maps source bill id to pushed source row ids by reading the link
 * entries of every saved target bill. Whole-bill links then fail the bill outright. Entry links
 * reload the bill, mark each pushed selected row failed in a row report, and narrow the entry ids
 * to the rest. If no bill remains, later actions are skipped with a break message.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.service.botp.convert.BillAndRule;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertReportManager;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

// 规则不允许重复下推时，已下推生成过目标单的源单行（按已保存目标单关联分录的 sbillid/sid 判断）不再下推
public class PushAgainCheckAction extends AbstractConvertAction {

    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

    public PushAgainCheckAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        if (!this.ruleContext.getRule().getOptionPolicy().isPushAgainForbidden()) {
            return;
        }
        Map<String, Set<String>> pushedRows = loadPushedRows();
        EntityType linkEntity = this.context.getSourceMainType().getAllEntities()
                .get(this.ruleContext.getRuleCompiler().getLinkEntityMap().getSourceLinkEntityKey());
        String failMessage = String.format(ResManager.loadKDString("已经下推生成过%s，转换规则不允许重复下推。",
                "PushAgainCheckAction_0", BOS_MSERVICE_BOTP), this.context.getTargetMainType().getDisplayName());
        ConvertReportManager reporter = this.resultManager.getReporter();
        for (Iterator<BillAndRule> iterator = this.ruleContext.getBills().iterator(); iterator.hasNext();) {
            BillAndRule bill = iterator.next();
            // Bills that no saved target references pass through unchanged.
            Set<String> pushedIds = pushedRows.get(String.valueOf(bill.getBillId()));
            if (pushedIds == null) {
                continue;
            }
            // 整单转换：单据下推过即整单失败
            if (linkEntity == null || linkEntity instanceof MainEntityType) {
                reporter.failBill(bill.getBillId(), failMessage);
                iterator.remove();
                continue;
            }
            // The bill is loaded on its own, preferring the request's mock data, to see which of
            // its rows are selected now; a bill not found here is kept as it is.
            DynamicObject sourceBill = loadSourceBills(List.of(bill.getBillId()), getRequestMockBills()).get(String.valueOf(bill.getBillId()));
            if (sourceBill == null) {
                continue;
            }
            List<DynamicObject> rows = LoadSourceDataAction.selectRows(LoadSourceDataAction.getEntityRows(sourceBill, linkEntity), bill, linkEntity);
            List<Object> remainIds = new ArrayList<>(rows.size());
            for (DynamicObject row : rows) {
                if (!pushedIds.contains(String.valueOf(row.getPkValue()))) {
                    remainIds.add(row.getPkValue());
                    continue;
                }
                Object seq = row.containsProperty("seq") ? row.get("seq") : null;
                // The report seq is the row's own seq when it is numeric, otherwise the row's
                // 1-based position in the selected rows.
                SourceRowReport rowReport = new SourceRowReport(row.getPkValue(), seq instanceof Number ? ((Number) seq).intValue() : rows.indexOf(row) + 1);
                rowReport.setFailMessage(failMessage);
                reporter.getBillReport(bill.getBillId()).getLinkEntityRowReports().add(rowReport);
            }
            // If every selected row was pushed, the bill is dropped with only row reports and no
            // bill-level failure. If some were pushed, the entry ids are replaced by the rest:
            // selected rows 11, 12 and 13 with 12 pushed leave 11 and 13. If none were pushed, the
            // entry ids stay as they were, so an empty selection still means the whole bill.
            if (remainIds.isEmpty()) {
                iterator.remove();
            } else if (remainIds.size() < rows.size()) {
                bill.getEntryIds().clear();
                bill.getEntryIds().addAll(remainIds);
            }
        }
        if (this.ruleContext.getBills().isEmpty()) {
            this.setSkipNextAction(true);
            reporter.addBreakMessage(this.ruleContext.getRule(), failMessage);
        }
    }

    // 已保存目标单的关联分录：源单内码 -> 已下推的源单行内码
    private Map<String, Set<String>> loadPushedRows() {
        Map<String, Set<String>> pushedRows = new HashMap<>();
        // Every saved bill of the target type is loaded, and the rows of each of its link entry
        // types are scanned.
        for (DynamicObject targetBill : BusinessDataServiceHelper.loadAll(this.context.getTargetMainType().getName())) {
            for (EntityType linkEntity : this.context.getTargetMainType().getAllEntities().values()) {
                if (!(linkEntity instanceof LinkEntryType)) {
                    continue;
                }
                for (DynamicObject linkRow : LoadSourceDataAction.getEntityRows(targetBill, linkEntity)) {
                    // Rows without a source bill id are skipped; ids are stored as strings to
                    // match the lookups above.
                    if (linkRow.get("sbillid") != null) {
                        pushedRows.computeIfAbsent(String.valueOf(linkRow.get("sbillid")), k -> new HashSet<>()).add(String.valueOf(linkRow.get("sid")));
                    }
                }
            }
        }
        return pushedRows;
    }
}
