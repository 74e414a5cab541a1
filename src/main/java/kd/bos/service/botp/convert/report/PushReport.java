package kd.bos.service.botp.convert.report;

import java.sql.ResultSet;
import java.sql.Timestamp;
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
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 下推报告：报告模块 push 开启且规则要求时，记录下推请求、规则及其插件、每个源单行生成的目标单行。
 * 报告先收集在结果管理器上，自动保存的规则执行完即写入，缓存下推在导出结果（目标单已有内码）时写入；
 * 写入 T_BOTP_PUSHREPORT（每次下推每条规则一行）与 T_BOTP_PUSHREPORTROW（源单行 -> 目标单行）。
 */
public class PushReport {

    private static final String INSERT_REPORT = "INSERT INTO T_BOTP_PUSHREPORT (FID, FTASKID, FSRCENTITY, FTGTENTITY, FARGS, FAUTOSAVE, "
            + "FRULEID, FRULENAME, FPLUGINS, FCREATETIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String INSERT_ROW = "INSERT INTO T_BOTP_PUSHREPORTROW (FID, FREPORTID, FSRCBILLID, FSRCROWID, FTGTBILLID, "
            + "FTGTENTITY, FTGTROWSEQ) VALUES (?, ?, ?, ?, ?, ?, ?)";

    private static final String SELECT_REPORT = "SELECT FID, FTASKID, FTGTENTITY, FARGS, FAUTOSAVE, FRULEID, FRULENAME, FPLUGINS, FCREATETIME "
            + "FROM T_BOTP_PUSHREPORT WHERE FSRCENTITY = ? ORDER BY FID";

    private static final String SELECT_ROW = "SELECT FSRCBILLID, FSRCROWID, FTGTBILLID, FTGTENTITY, FTGTROWSEQ "
            + "FROM T_BOTP_PUSHREPORTROW WHERE FREPORTID = ? ORDER BY FID";

    private PushReport() {
    }

    // 记录下推请求；报告模块未开启时不记录
    public static void setArgsReport(ConvertContext context, ConvertResultManager resultManager, PushArgs args, boolean autoSave) {
        if (!context.isCreateReport()) {
            return;
        }
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("sourceEntityNumber", args.getSourceEntityNumber());
        request.put("targetEntityNumber", args.getTargetEntityNumber());
        request.put("ruleId", args.getRuleId());
        request.put("ruleIds", args.getRuleIds());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("billId", String.valueOf(row.getPrimaryKeyValue()));
            item.put("entryKey", row.getEntryEntityKey());
            item.put("entryId", row.getEntryPrimaryKeyValue() == null ? null : String.valueOf(row.getEntryPrimaryKeyValue()));
            rows.add(item);
        }
        request.put("selectedRows", rows);
        request.put("autoSave", autoSave || args.isAutoSave());
        request.put("hasRight", args.isHasRight());
        request.put("customParams", args.getCustomParams());
        resultManager.setPushReportData(new ReportData(SerializationUtils.toJsonString(request)));
    }

    // 报告模块 push 开启，且规则要求生成下推报告
    public static boolean getIsCreateReport(SingleRuleContext ruleContext) {
        return ruleContext.getContext().isCreateReport() && ruleContext.getRule().getOptionPolicy().isCreateReport();
    }

    // 记录规则及其执行的插件（含全局插件）
    public static void collectPlufinInfo(ConvertResultManager resultManager, SingleRuleContext ruleContext,
            ConvertRuleElement rule, ConvertContext context) {
        RuleReport ruleReport = getRuleReport(resultManager, ruleContext, rule);
        if (ruleReport == null) {
            return;
        }
        List<String> plugins = new ArrayList<>();
        if (ruleContext.getPlugInProxy() != null) {
            ruleContext.getPlugInProxy().getPlugIns().forEach(plugIn -> plugins.add(plugIn.getClass().getName()));
        } else {
            for (CRPlugin plugin : rule.getPlugInPolicy().getPlugins()) {
                if (plugin.isEnabled()) {
                    plugins.add(plugin.getClassName());
                }
            }
        }
        ruleReport.plugins = String.join(",", plugins);
        ruleReport.autoSave = ruleContext.isAutoSave();
    }

    // 记录一个源单行与其生成的目标单行
    public static void createLinkReportAutoSave(ConvertContext context, ConvertResultManager resultManager,
            SingleRuleContext ruleContext, DynamicObject srcRow, DynamicObject linkRow, ExtendedDataEntity tgtRow) {
        RuleReport ruleReport = getRuleReport(resultManager, ruleContext, ruleContext.getRule());
        if (ruleReport != null) {
            ruleReport.rows.add(new Object[] {srcRow, tgtRow});
        }
    }

    // 自动保存的规则：执行完即写入本规则的报告
    public static void createReportAutoSave(SingleRuleContext ruleContext, ConvertRuleElement rule,
            ConvertResultManager resultManager, ConvertContext context) {
        if (!ruleContext.isAutoSave()) {
            return;
        }
        RuleReport ruleReport = getRuleReport(resultManager, ruleContext, rule);
        if (ruleReport == null) {
            return;
        }
        // 未经关联记录收集时，按目标单行上的源单行补齐
        if (ruleReport.rows.isEmpty() && ruleContext.getTargetDataEntitySet() != null) {
            for (String entityKey : context.getTargetMainType().getAllEntities().keySet()) {
                for (ExtendedDataEntity tgtRow : ruleContext.getTargetDataEntitySet().FindByEntityKey(entityKey)) {
                    Object sources = tgtRow.getValue("ConvertSource");
                    if (sources instanceof List) {
                        for (Object srcRow : (List<?>) sources) {
                            ruleReport.rows.add(new Object[] {srcRow, tgtRow});
                        }
                    }
                }
            }
        }
        write(context, resultManager.getPushReportData(), ruleReport);
    }

    // 缓存下推：目标单内码生成后写入尚未写入的规则报告
    public static void createReportNoAutoSave(ConvertContext context, ConvertResultManager resultManager) {
        ReportData data = resultManager.getPushReportData();
        if (data == null) {
            return;
        }
        for (RuleReport ruleReport : data.ruleReports.values()) {
            if (!ruleReport.autoSave) {
                write(context, data, ruleReport);
            }
        }
    }

    // 读取某源单类型的下推报告，键：id、taskId、tgtEntity、args、autoSave、ruleId、ruleName、plugins、createTime、rows
    // rows 的键：srcBillId、srcRowId、tgtBillId、tgtEntity、tgtRowSeq
    public static List<Map<String, Object>> loadReports(String srcEntityNumber) {
        List<Map<String, Object>> reports = DB.query(DBRoute.botp, SELECT_REPORT, new Object[] {srcEntityNumber}, (ResultSet rs) -> {
            List<Map<String, Object>> list = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> report = new LinkedHashMap<>();
                report.put("id", rs.getLong("FID"));
                report.put("taskId", rs.getLong("FTASKID"));
                report.put("tgtEntity", rs.getString("FTGTENTITY"));
                report.put("args", rs.getString("FARGS"));
                report.put("autoSave", rs.getBoolean("FAUTOSAVE"));
                report.put("ruleId", rs.getString("FRULEID"));
                report.put("ruleName", rs.getString("FRULENAME"));
                report.put("plugins", rs.getString("FPLUGINS"));
                report.put("createTime", rs.getTimestamp("FCREATETIME"));
                list.add(report);
            }
            return list;
        });
        for (Map<String, Object> report : reports) {
            report.put("rows", DB.query(DBRoute.botp, SELECT_ROW, new Object[] {report.get("id")}, (ResultSet rs) -> {
                List<Map<String, Object>> rows = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("srcBillId", rs.getString("FSRCBILLID"));
                    row.put("srcRowId", rs.getString("FSRCROWID"));
                    row.put("tgtBillId", rs.getString("FTGTBILLID"));
                    row.put("tgtEntity", rs.getString("FTGTENTITY"));
                    row.put("tgtRowSeq", rs.getInt("FTGTROWSEQ"));
                    rows.add(row);
                }
                return rows;
            }));
        }
        return reports;
    }

    // 规则需要报告时取其报告，首次取用时创建
    private static RuleReport getRuleReport(ConvertResultManager resultManager, SingleRuleContext ruleContext, ConvertRuleElement rule) {
        ReportData data = resultManager.getPushReportData();
        if (data == null || !ruleContext.isCreateReport()) {
            return null;
        }
        return data.ruleReports.computeIfAbsent(rule.getId(), k -> new RuleReport(rule));
    }

    private static void write(ConvertContext context, ReportData data, RuleReport ruleReport) {
        if (ruleReport.written) {
            return;
        }
        ruleReport.written = true;
        long reportId = DB.genGlobalLongId();
        DB.update(DBRoute.botp, INSERT_REPORT, new Object[] {reportId, context.getTaskId(),
                context.getSourceMainType().getName(), context.getTargetMainType().getName(), data.args,
                ruleReport.autoSave, ruleReport.rule.getId(), ruleReport.rule.getName(), ruleReport.plugins,
                new Timestamp(TimeServiceHelper.now().getTime())});
        for (Object[] pair : ruleReport.rows) {
            DynamicObject srcRow = (DynamicObject) pair[0];
            ExtendedDataEntity tgtRow = (ExtendedDataEntity) pair[1];
            DB.update(DBRoute.botp, INSERT_ROW, new Object[] {DB.genGlobalLongId(), reportId,
                    toText(srcRow.get(LinkEntityMap.BILL_ID)), toText(srcRow.get(LinkEntityMap.ROW_ID)),
                    toText(tgtRow.getBillPkId()), tgtRow.getDataEntity().getDataEntityType().getName(),
                    tgtRow.getRowIndex() + 1});
        }
    }

    private static String toText(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * 一次下推的报告数据：请求及各规则的报告
     */
    public static class ReportData {
        private final String args;
        private final Map<String, RuleReport> ruleReports = new LinkedHashMap<>();

        ReportData(String args) {
            this.args = args;
        }
    }

    // 单条规则的报告：规则、插件、源单行 -> 目标单行
    private static class RuleReport {
        private final ConvertRuleElement rule;
        private String plugins;
        private boolean autoSave;
        private boolean written;
        private final List<Object[]> rows = new ArrayList<>();

        RuleReport(ConvertRuleElement rule) {
            this.rule = rule;
        }
    }
}
