/*
 * Checks the services a conversion touches besides field mapping: target org permissions, globally
 * registered plugins, conversion history, push reports, attachments and the operation log. setUp
 * clears storage and the rule cache. tearDown resets the static permission, plugin, parameter and
 * report-module settings that the tests change, so each test starts from the same host.
 */
package kd.bos.service.botp.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.constants.PluginPositionEnum;
import kd.bos.entity.botp.plugin.IConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.GetTargetOptionalOrgsArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.MemoryLogService;
import kd.bos.service.botp.convert.plugin.PluginRegistService;
import kd.bos.service.botp.convert.report.PushReport;
import kd.bos.service.botp.example.HostSetup;
import kd.bos.service.report.regist.ReportRegistService;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class ConvertServicesTest {
    HostSetup host;

    /**
     * Doubles qty on every source row after the source data is read, so once registered, its
     * effect shows in the target as twice the source quantity.
     */
    public static class DoubleQtyPlugIn implements IConvertPlugIn {
        @Override
        public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
            for (DynamicObject row : e.getSourceRows()) {
                row.set("qty", row.getBigDecimal("qty").multiply(BigDecimal.valueOf(2)));
            }
        }
    }

    @BeforeEach
    void setUp() {
        SaveServiceHelper.clear();
        ConvertRuleCache.clear();
        host = new HostSetup();
    }

    @AfterEach
    void tearDown() {
        PermissionServiceHelper.clear();
        PluginRegistService.getPluginMap().clear();
        SystemParamServiceHelper.setPublicParameter("enable_convertlog", null);
        ReportRegistService.setMoudleStatus("push", false);
    }

    /**
     * Fills the source type, target type and selection from the given bills into args, then pushes
     * without saving.
     */
    ConvertOperationResult push(PushArgs args, DynamicObject... bills) {
        return new ConvertEngine().push(pushArgsOf(args, bills));
    }

    static PushArgs pushArgsOf(PushArgs args, DynamicObject... bills) {
        args.setSourceEntityNumber(HostSetup.SRC);
        args.setTargetEntityNumber(HostSetup.TGT);
        args.setSelectedRows(HostSetup.selectRows(bills));
        return args;
    }

    @Test
    void targetOrgsFollowTheUsersPermission() {
        // User 1 may add target bills in org 100, so the optional orgs for A-1 (org 100) and B-1
        // (org 200) reduce to {100}.
        PermissionServiceHelper.setBindingAddNewPermission(HostSetup.TGT, true);
        PermissionServiceHelper.setUserPermOrgs(1L, List.of(100L));
        DynamicObject a = host.saveSourceBill("A-1", "C", 100L, 1);
        DynamicObject b = host.saveSourceBill("B-1", "C", 200L, 1);
        GetTargetOptionalOrgsArgs orgArgs = new GetTargetOptionalOrgsArgs();
        orgArgs.setSourceEntityNumber(HostSetup.SRC);
        orgArgs.setTargetEntityNumber(HostSetup.TGT);
        orgArgs.setSelectedRows(HostSetup.selectRows(a, b));
        assertEquals(Set.of(100L), new ConvertEngine().getTargetOptionalOrgs(orgArgs).getOptionalOrgIds());

        // Without hasRight, B-1 in org 200 yields no target and its report is not fully
        // successful. pushAndSave of an org 200 bill saves nothing and names the missing
        // permission.
        ConvertOperationResult result = push(new PushArgs(), a, b);
        assertEquals(1, result.getTargetDataObjects().size());
        assertEquals(100L, result.getTargetDataObjects().get(0).get("org"));
        assertFalse(result.getBillReports().get(1).isFullSuccess());
        ConvertOperationResult saved = new ConvertEngine().pushAndSave(pushArgsOf(new PushArgs(), host.saveSourceBill("O-2", "C", 200L, 3)));
        assertTrue(saved.getTargetBillIds().isEmpty());
        assertTrue(saved.getBillReports().get(0).toString().contains("没有目标单主组织（200）的新增权限"), saved.getBillReports().toString());

        // With hasRight set, bills in both orgs get targets.
        PushArgs withRight = new PushArgs();
        withRight.setHasRight(true);
        assertEquals(2, push(withRight, host.saveSourceBill("C-1", "C", 100L, 1), host.saveSourceBill("D-1", "C", 200L, 1)).getTargetDataObjects().size());
    }

    @Test
    void globalPluginRunsBeforeTheRulePlugins() {
        // Registered at position BEFORE, the plugin turns source qty 3 into target qty 6.
        PluginRegistService.registerPlugin(DoubleQtyPlugIn.class.getName(), PluginPositionEnum.BEFORE);
        DynamicObject target = push(new PushArgs(), host.saveSourceBill("A-1", "C", 1L, 3)).getTargetDataObjects().get(0);
        DynamicObject row = target.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(0, BigDecimal.valueOf(6).compareTo(row.getBigDecimal("qty")));
    }

    @Test
    void conversionHistoryIsKeptOnlyWhenEnabled() {
        // The history size is read first, and without enable_convertlog a push adds no entry.
        int before = ConvertLogger.loadHistory(HostSetup.SRC).size();
        push(new PushArgs(), host.saveSourceBill("A-1", "C", 1L, 1));
        assertEquals(before, ConvertLogger.loadHistory(HostSetup.SRC).size());
        SystemParamServiceHelper.setPublicParameter("enable_convertlog", Boolean.TRUE);
        // r_all also matches the bill, so the recorded rule list can show that r_all is left out.
        ConvertRuleCache.register(host.newRule("r_all", "全部", 2, "org", "1"));
        push(new PushArgs(), host.saveSourceBill("B-1", "C", 1L, 1));
        List<Map<String, Object>> history = ConvertLogger.loadHistory(HostSetup.SRC);
        assertEquals(before + 1, history.size());
        // 只记录源单用到的规则
        assertEquals(List.of(HostSetup.RULE), history.get(before).get("ruleIds"));
    }

    @Test
    void pushReportRecordsSourceAndTargetRows() {
        // createReport alone is not enough. No report is stored until the push report module is
        // switched on, and then one report lists both source rows.
        host.rule.getOptionPolicy().setCreateReport(true);
        int before = PushReport.loadReports(HostSetup.SRC).size();
        push(new PushArgs(), host.saveSourceBill("A-1", "C", 1L, 1, 2));
        assertEquals(before, PushReport.loadReports(HostSetup.SRC).size());
        ReportRegistService.setMoudleStatus("push", true);
        push(new PushArgs(), host.saveSourceBill("B-1", "C", 1L, 1, 2));
        List<Map<String, Object>> reports = PushReport.loadReports(HostSetup.SRC);
        assertEquals(before + 1, reports.size());
        assertEquals(2, ((List<?>) reports.get(reports.size() - 1).get("rows")).size());
    }

    @Test
    void attachmentsAndOperationLogReachTheResult() {
        // With copyAttachment on, the source attachment appears in the result under the target
        // bill id and the same panel key.
        host.rule.getOptionPolicy().setCopyAttachment(true);
        DynamicObject a = host.saveSourceBill("A-1", "C", 1L, 1);
        AttachmentServiceHelper.addAttachment(HostSetup.SRC, a.getPkValue(), "attachmentpanel", new AttachmentItemInfo("a.txt", "/a.txt"));
        // The memory log is cleared so that exactly one push log entry can be asserted.
        MemoryLogService.clear();
        ConvertOperationResult result = push(new PushArgs(), a);
        Object targetId = result.getTargetDataObjects().get(0).getPkValue();
        assertEquals("a.txt", result.getBillAttachmentPanelInfos().get(targetId).get("attachmentpanel").get(0).getName());
        List<AppLogInfo> logs = MemoryLogService.getLogs();
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).getOpName().startsWith("下推"), logs.get(0).getOpName());
    }
}
