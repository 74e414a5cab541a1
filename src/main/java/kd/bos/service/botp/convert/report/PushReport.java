/*
 * Builds push reports in stages that share one ReportData held by the result manager.
 * setArgsReport creates it from the push request serialized as JSON. collectPluginInfo and
 * createLinkReportAutoSave add each rule's plugin list and its source-to-target row pairs. write
 * then inserts one report record plus one row record per pair. Auto-save rules are written right
 * after they run, and createReportNoAutoSave later writes every rule still left in the plugin map.
 * Because write removes the rule's plugin entry, createReportNoAutoSave skips rules already
 * written after auto-save. loadReports reads the stored reports back by source entity.
 */
package kd.bos.service.botp.convert.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertLogger;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;

// 下推报告：报告模块 push 开启且规则要求时，记录下推请求、规则及其插件、每个源单行生成的目标单行
public class PushReport {

    private static final String INSERT_REPORT = "INSERT INTO T_BOTP_PUSHREPORT (FID, FTASKID, FSRCENTITY, FARGS, FRULEID, FRULENAME, FPLUGINS) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?)";

    private static final String INSERT_ROW = "INSERT INTO T_BOTP_PUSHREPORTROW (FID, FREPORTID, FSRCBILLID, FSRCROWID, FTGTBILLID, FTGTENTITY, "
            + "FTGTROWSEQ) VALUES (?, ?, ?, ?, ?, ?, ?)";

    private static final String SELECT_REPORT = "SELECT FID \"id\", FTASKID \"taskId\", FARGS \"args\", FRULEID \"ruleId\", FRULENAME \"ruleName\", "
            + "FPLUGINS \"plugins\" FROM T_BOTP_PUSHREPORT WHERE FSRCENTITY = ? ORDER BY FID";

    private static final String SELECT_ROW = "SELECT FSRCBILLID \"srcBillId\", FSRCROWID \"srcRowId\", FTGTBILLID \"tgtBillId\", FTGTENTITY \"tgtEntity\", "
            + "FTGTROWSEQ \"tgtRowSeq\" FROM T_BOTP_PUSHREPORTROW WHERE FREPORTID = ? ORDER BY FID";

    // 记录下推请求；报告模块未开启时不记录
    public static void setArgsReport(ConvertContext context, ConvertResultManager resultManager, PushArgs args, boolean autoSave) {
        if (!context.isCreateReport()) {
            return;
        }
        // A LinkedHashMap keeps the keys in this insertion order in the serialized JSON.
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("sourceEntityNumber", args.getSourceEntityNumber());
        request.put("targetEntityNumber", args.getTargetEntityNumber());
        request.put("ruleId", args.getRuleId());
        request.put("ruleIds", args.getRuleIds());
        List<Object[]> rows = new ArrayList<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            // Each selected row becomes a triple: bill primary key, entry entity key, entry
            // primary key.
            rows.add(new Object[] {row.getPrimaryKeyValue(), row.getEntryEntityKey(), row.getEntryPrimaryKeyValue()});
        }
        request.put("selectedRows", rows);
        // Auto-save is recorded as true when either the caller's flag or the push arguments ask
        // for it.
        request.put("autoSave", autoSave || args.isAutoSave());
        request.put("hasRight", args.isHasRight());
        request.put("customParams", args.getCustomParams());
        resultManager.setPushReportData(new ReportData(SerializationUtils.toJsonString(request)));
    }

    public static boolean getIsCreateReport(SingleRuleContext ruleContext) {
        return ruleContext.getContext().isCreateReport() && ruleContext.getRule().getOptionPolicy().isCreateReport();
    }

    // 记录规则及其执行的插件（含全局插件）
    public static void collectPluginInfo(ConvertResultManager resultManager, SingleRuleContext ruleContext,
            ConvertRuleElement rule, ConvertContext context) {
        if (!ruleContext.isCreateReport()) {
            return;
        }
        List<String> plugins = new ArrayList<>();
        // With a plugin proxy, the names are the classes actually loaded. Otherwise the enabled
        // plugin classes configured on the rule are listed, so disabled ones are left out.
        if (ruleContext.getPlugInProxy() != null) {
            ruleContext.getPlugInProxy().getPlugIns().forEach(plugIn -> plugins.add(plugIn.getClass().getName()));
        } else {
            for (CRPlugin plugin : rule.getPlugInPolicy().getPlugins()) {
                if (plugin.isEnabled()) {
                    plugins.add(plugin.getClassName());
                }
            }
        }
        // Names are joined with commas, so two plugins give "a.P1,b.P2". This line dereferences
        // the report data, so setArgsReport must already have created it. Adding the rule here is
        // what lets createReportNoAutoSave find it later.
        resultManager.getPushReportData().plugins.put(rule, String.join(",", plugins));
    }

    // 记录一个源单行与其生成的目标单行
    public static void createLinkReportAutoSave(ConvertContext context, ConvertResultManager resultManager,
            SingleRuleContext ruleContext, DynamicObject srcRow, DynamicObject linkRow, ExtendedDataEntity tgtRow) {
        if (ruleContext.isCreateReport()) {
            // Pairs are grouped per rule in call order and stay stored until write reads them.
            resultManager.getPushReportData().rows.computeIfAbsent(ruleContext.getRule(), k -> new ArrayList<>()).add(new Object[] {srcRow, tgtRow});
        }
    }

    // 自动保存的规则：执行完即写入本规则的报告
    public static void createReportAutoSave(SingleRuleContext ruleContext, ConvertRuleElement rule,
            ConvertResultManager resultManager, ConvertContext context) {
        if (ruleContext.isCreateReport() && ruleContext.isAutoSave()) {
            write(context, resultManager.getPushReportData(), rule);
        }
    }

    // 缓存下推：目标单内码生成后写入其余规则的报告
    public static void createReportNoAutoSave(ConvertContext context, ConvertResultManager resultManager) {
        ReportData data = resultManager.getPushReportData();
        if (data != null) {
            // Iterates over a copy of the keys, because write removes each rule from the plugin
            // map and that would break iteration over the live key set.
            for (ConvertRuleElement rule : new ArrayList<>(data.plugins.keySet())) {
                write(context, data, rule);
            }
        }
    }

    // 读取某源单类型的下推报告，键同 SELECT_REPORT 的列别名，另有 rows（键同 SELECT_ROW 的列别名）
    public static List<Map<String, Object>> loadReports(String srcEntityNumber) {
        // Each report map gains a rows entry holding its row records, fetched by the report's id.
        List<Map<String, Object>> reports = ConvertLogger.query(SELECT_REPORT, srcEntityNumber);
        for (Map<String, Object> report : reports) {
            report.put("rows", ConvertLogger.query(SELECT_ROW, report.get("id")));
        }
        return reports;
    }

    private static void write(ConvertContext context, ReportData data, ConvertRuleElement rule) {
        // A new global id ties the report record to its row records through FREPORTID.
        long reportId = DB.genGlobalLongId();
        DB.update(DBRoute.botp, INSERT_REPORT, new Object[] {reportId, context.getTaskId(), context.getSourceMainType().getName(),
                data.args, rule.getId(), rule.getName(), data.plugins.remove(rule)});
        // A rule with no recorded pairs still gets its report record, just without any row
        // records.
        for (Object[] pair : data.rows.getOrDefault(rule, new ArrayList<>())) {
            DynamicObject srcRow = (DynamicObject) pair[0];
            ExtendedDataEntity tgtRow = (ExtendedDataEntity) pair[1];
            // Bill and row ids are stored as text. The target row sequence is 1-based, so a row at
            // index 0 is stored as 1.
            DB.update(DBRoute.botp, INSERT_ROW, new Object[] {DB.genGlobalLongId(), reportId, String.valueOf(srcRow.get(LinkEntityMap.BILL_ID)),
                    String.valueOf(srcRow.get(LinkEntityMap.ROW_ID)), String.valueOf(tgtRow.getBillPkId()),
                    tgtRow.getDataEntity().getDataEntityType().getName(), tgtRow.getRowIndex() + 1});
        }
    }

    // 一次下推的报告：请求参数，各规则的插件（写入后移除）与 源单行 -> 目标单行
    public static class ReportData {
        private final String args;
        /**
         * Keyed by rule in insertion order. An entry lives from collectPluginInfo until write
         * removes it.
         */
        private final Map<ConvertRuleElement, String> plugins = new LinkedHashMap<>();
        /**
         * Each list element is a two-item array: the source row DynamicObject, then the target
         * ExtendedDataEntity.
         */
        private final Map<ConvertRuleElement, List<Object[]>> rows = new LinkedHashMap<>();

        ReportData(String args) {
            this.args = args;
        }
    }
}
