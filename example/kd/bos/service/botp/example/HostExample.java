/*
 * Runs the conversion engine from start to finish in the way a host platform would. HostSetup
 * registers the metadata and the demo rule, main registers a second rule and saves three source
 * bills, and then eleven numbered steps each call one engine service and print what it returns.
 * Every step reuses the saved bills a, b and c and the engine's global registries. For that reason
 * the permission settings are cleared after step 7 and the global plugin map after step 9, so
 * later steps run without them.
 */
package kd.bos.service.botp.example;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ExcessCheckType;
import kd.bos.entity.botp.WriteBackRuleCache;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.WriteBackType;
import kd.bos.entity.botp.constants.PluginPositionEnum;
import kd.bos.entity.botp.plugin.IConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.runtime.BeforeDrawArgs;
import kd.bos.entity.botp.runtime.BeforeDrawOpResult;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.GetTargetOptionalOrgsArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.service.botp.convert.ConvertEngine;
import kd.bos.service.botp.convert.ConvertLogger;
import kd.bos.service.botp.convert.plugin.PluginRegistService;
import kd.bos.service.botp.track.BFTrackerService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 扮演宿主平台，逐个调用单据转换的各项服务并打印结果：mvn -q compile exec:java
 */
public class HostExample {

    /** 全局插件示例：取数后给每行备注物料编码加前缀 */
    public static class MarkMaterialPlugIn implements IConvertPlugIn {
        @Override
        public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
            for (DynamicObject row : e.getSourceRows()) {
                // Rewrites the material of each source row the event hands over, so M1 becomes
                // G-M1; a null material would become the text G-null through string concatenation.
                row.set("material", "G-" + row.get("material"));
            }
        }
    }

    /**
     * The throws clause covers the IOException that HostSetup.releaseLocks declares for closing
     * its DataMutex.
     */
    public static void main(String[] args) throws Exception {
        HostSetup host = new HostSetup();
        // This rule has priority 2 and its state condition is org = 100 instead of status = C, so
        // any bill in org 100 qualifies whatever its status.
        ConvertRuleCache.register(host.newRule("demo_rule_all", "任意状态下推订单", 2, "org", "100"));
        // A-001 has two rows, qty 5 at price 10 and qty 0 at price 20, and the second row fails
        // the data condition qty > 0. A passes the state conditions of both rules, B-001 (status
        // A, org 100) passes only demo_rule_all, and C-001 (status C, org 200) passes only
        // demo_rule.
        DynamicObject a = host.saveSourceBill("A-001", "C", 100L, 5, 0);
        DynamicObject b = host.saveSourceBill("B-001", "A", 100L, 3);
        DynamicObject c = host.saveSourceBill("C-001", "C", 200L, 10);

        title("1. 下推到缓存 push");
        ConvertOperationResult pushed = new ConvertEngine().push(pushArgs(new PushArgs(), a, b));
        print(pushed);
        // The push hands the source bill locks to the caller, so they are freed here before a and
        // b are pushed again in later steps.
        HostSetup.releaseLocks(pushed);

        title("2. 下推并保存 pushAndSave");
        ConvertOperationResult saved = new ConvertEngine().pushAndSave(pushArgs(new PushArgs(), c));
        System.out.println("saved target ids " + saved.getTargetBillIds() + ", success " + saved.isSuccess());

        title("3. 按规则计数 push(countUserRule)");
        PushArgs count = pushArgs(new PushArgs(), a, b);
        // With countUserRule set, the result carries a map from each selected bill to a rule id,
        // and that map is what gets printed.
        count.setCountUserRule(true);
        System.out.println("bill -> rule " + new ConvertEngine().push(count).getBillUseRuleMap());

        title("4. 状态条件检查 checkRunRuleCondition");
        new ConvertEngine().checkRunRuleCondition(pushArgs(new PushArgs(), a, b))
                .forEach(rule -> System.out.println("all bills pass rule " + rule.getId()));

        title("5. 选单前 beforeDraw");
        BeforeDrawArgs beforeDraw = new BeforeDrawArgs();
        beforeDraw.setSourceEntityNumber(HostSetup.SRC);
        beforeDraw.setTargetEntityNumber(HostSetup.TGT);
        beforeDraw.setRuleId(HostSetup.RULE);
        beforeDraw.setTargetPageId("page-1");
        // beforeDraw returns a wider result type, so it is cast here to read the filter, entity
        // and layout; any other runtime type would throw ClassCastException.
        BeforeDrawOpResult drawInfo = (BeforeDrawOpResult) new ConvertEngine().beforeDraw(beforeDraw);
        System.out.println("filter " + drawInfo.getDrawFilter() + "\nselect from " + drawInfo.getDrawSelectedEntity()
                + ", layout " + drawInfo.getDrawSourceLayout());

        title("6. 选单 draw");
        DrawArgs draw = new DrawArgs();
        draw.setRuleId(HostSetup.RULE);
        // This reuses the page id page-1 that step 5 passed to beforeDraw.
        draw.setTargetPageId("page-1");
        // pushArgs takes its DrawArgs branch here and selects every row of a and c.
        ConvertOperationResult drawn = new ConvertEngine().draw(pushArgs(draw, a, c));
        print(drawn);
        HostSetup.releaseLocks(drawn);

        title("7. 目标单可选组织 getTargetOptionalOrgs（用户只有组织100的新增权限）");
        PermissionServiceHelper.setBindingAddNewPermission(HostSetup.TGT, true);
        // User 1 may add bills only in org 100; a is in org 100 and c is in org 200, so the pair
        // covers both cases.
        PermissionServiceHelper.setUserPermOrgs(1L, List.of(100L));
        GetTargetOptionalOrgsArgs orgArgs = new GetTargetOptionalOrgsArgs();
        System.out.println("optional orgs " + new ConvertEngine().getTargetOptionalOrgs(pushArgs(orgArgs, a, c)).getOptionalOrgIds());
        // Pushes the same pair while the org restriction is still in force.
        ConvertOperationResult orgChecked = new ConvertEngine().push(pushArgs(new PushArgs(), a, c));
        print(orgChecked);
        HostSetup.releaseLocks(orgChecked);
        // Removes the permission limits so the steps after this one run without them.
        PermissionServiceHelper.clear();

        title("8. 反写 write-back（源单已下推数量 pushedqty += 目标数量，超出数量时禁止）");
        WriteBackRuleElement wbRule = new WriteBackRuleElement("demo_wb", HostSetup.SRC, HostSetup.TGT, "entryentity")
                .addItem("qty", "pushedqty", WriteBackType.Add);
        // Forbid turns the condition into a hard stop. A-001's first row has qty 5, one saved
        // order lifts pushedqty from 0 to 5, and a second order would make it 10, which meets
        // pushedqty > qty.
        wbRule.setExcessCheck(ExcessCheckType.Forbid, "pushedqty > qty", "超出申请数量");
        WriteBackRuleCache.register(wbRule);
        ConvertOperationResult toSave = new ConvertEngine().push(pushArgs(new PushArgs(), a));
        HostSetup.releaseLocks(toSave);
        System.out.println("before: A-001 pushedqty " + pushedQty(a));
        // Write-back runs on this save, not on the push, which is why the line printed before it
        // still shows the starting value.
        BFTrackerService.save(toSave.getTargetDataObjects().toArray(new DynamicObject[0]), null);
        System.out.println("after saving the pushed order: A-001 pushedqty " + pushedQty(a));
        ConvertOperationResult excess = new ConvertEngine().push(pushArgs(new PushArgs(), a));
        HostSetup.releaseLocks(excess);
        try {
            // An identical second order would push pushedqty to 10 against qty 5, so the save
            // throws; the catch prints the message and the reloaded value.
            BFTrackerService.save(excess.getTargetDataObjects().toArray(new DynamicObject[0]), null);
        } catch (RuntimeException e) {
            System.out.println("second order refused: " + e.getMessage().trim() + "\nA-001 pushedqty stays " + pushedQty(a));
        }

        title("9. 全局转换插件 PluginRegistService");
        // The plugin is registered by class name and applies to every push that follows until the
        // map is cleared below; for C-001 this shows material G-M1.
        PluginRegistService.registerPlugin(MarkMaterialPlugIn.class.getName(), PluginPositionEnum.BEFORE);
        ConvertOperationResult withPlugin = new ConvertEngine().push(pushArgs(new PushArgs(), c));
        print(withPlugin);
        HostSetup.releaseLocks(withPlugin);
        // Clearing the map keeps steps 10 and 11 free of the plugin.
        PluginRegistService.getPluginMap().clear();

        title("10. 转换历史 enable_convertlog=true");
        // Once history is on, the push on the next line writes one record, and loadHistory prints
        // every record stored for demo_src in FID order.
        SystemParamServiceHelper.setPublicParameter("enable_convertlog", Boolean.TRUE);
        HostSetup.releaseLocks(new ConvertEngine().push(pushArgs(new PushArgs(), c)));
        ConvertLogger.loadHistory(HostSetup.SRC).forEach(System.out::println);

        title("11. 错误示例：未选择数据");
        // With no bills, selectRows returns an empty list and the engine's message is printed.
        System.out.println(new ConvertEngine().push(pushArgs(new PushArgs())).getMessage());
    }

    /**
     * Fills in the entity keys and one selected row per entry row of the given bills; a (2 rows)
     * plus b (1 row) gives 3 rows. Any args that is not a PushArgs must be a DrawArgs, or the cast
     * throws ClassCastException. It returns the same object so calls can be chained.
     */
    static <T extends kd.bos.entity.botp.runtime.AbstractConvertServiceArgs> T pushArgs(T args, DynamicObject... bills) {
        args.setSourceEntityNumber(HostSetup.SRC);
        args.setTargetEntityNumber(HostSetup.TGT);
        if (args instanceof PushArgs) {
            ((PushArgs) args).setSelectedRows(HostSetup.selectRows(bills));
        } else {
            ((DrawArgs) args).setSelectedRows(HostSetup.selectRows(bills));
        }
        return args;
    }

    static void title(String text) {
        System.out.println("\n== " + text);
    }

    static void print(ConvertOperationResult result) {
        // The message part is added only when the message is non-null.
        System.out.println("success " + result.isSuccess() + (result.getMessage() == null ? "" : ", message " + result.getMessage()));
        result.getBillReports().forEach(report -> System.out.println("  report " + report));
        for (DynamicObject bill : result.getTargetDataObjects()) {
            System.out.println("  target from " + bill.get("srcbillno") + ", org " + bill.get("org") + ", remark " + bill.get("remark"));
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                // Each target row needs at least one link row, or get(0) throws; only the first
                // link is printed.
                DynamicObject link = row.getDynamicObjectCollection("entryentity_lk").get(0);
                System.out.println("    " + row.get("material") + " qty " + row.get("qty") + " price " + row.get("price")
                        + " amount " + row.get("amount") + " <- source bill " + link.get("sbillid") + " row " + link.get("sid"));
            }
        }
    }

    /**
     * Reloads the bill from storage so the value reflects write-back done by the save, and reads
     * only the first entry row, which for A-001 is the qty 5 row.
     */
    static BigDecimal pushedQty(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), HostSetup.SRC)
                .getDynamicObjectCollection("entryentity").get(0).getBigDecimal("pushedqty");
    }
}
