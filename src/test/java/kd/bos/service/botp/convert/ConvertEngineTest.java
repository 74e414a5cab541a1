/*
 * Exercises ConvertEngine against a host built by HostSetup. The tests cover push building targets
 * by the demo rule, grouping, rule priority, formula errors, deleted rows, bill-type layouts,
 * locks, plugins, rule counting, draw and the push-again option. Each test starts from cleared
 * storage, a cleared rule cache and a fresh HostSetup. Source bills come from saveSourceBill,
 * whose trailing numbers are the row quantities. Tests that push without saving and then push the
 * same bill again release the source locks themselves first.
 */
package kd.bos.service.botp.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldConvertType;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.PushAndDrawUtil;
import kd.bos.entity.botp.plugin.IConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.runtime.BeforeDrawArgs;
import kd.bos.entity.botp.runtime.BeforeDrawOpResult;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.example.HostSetup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ConvertEngineTest {
    HostSetup host;

    /**
     * Throws from afterGetSourceData so that tests can check that the source-bill locks are
     * released when a plugin fails during a conversion.
     */
    public static class FailingPlugIn implements IConvertPlugIn {
        @Override
        public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
            throw new IllegalStateException("plugin failed");
        }
    }

    @BeforeEach
    void setUp() {
        // Storage and the rule cache are cleared through static calls, so bills and rules from one
        // test do not reach the next.
        SaveServiceHelper.clear();
        ConvertRuleCache.clear();
        host = new HostSetup();
    }

    static PushArgs pushArgs(List<ListSelectedRow> rows) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(HostSetup.SRC);
        args.setTargetEntityNumber(HostSetup.TGT);
        args.setSelectedRows(rows);
        return args;
    }

    /**
     * Compares with compareTo, so scale is ignored and an expected 10 matches a stored 10.00.
     */
    static void assertDec(String expected, DynamicObject obj, String key) {
        assertEquals(0, new BigDecimal(expected).compareTo(obj.getBigDecimal(key)), key + "=" + obj.get(key));
    }

    /**
     * Enables FailingPlugIn on the host's rule, so later conversions by that rule in the same test
     * throw.
     */
    void addFailingPlugIn() {
        CRPlugin plugin = new CRPlugin();
        plugin.setClassName(FailingPlugIn.class.getName());
        plugin.setEnabled(true);
        host.rule.getPlugInPolicy().getPlugins().add(plugin);
    }

    /**
     * Tries to take the bill's convert lock, and true means that no one holds it now. The answer
     * map is keyed by the bill id as a string.
     */
    static boolean lockFree(Object billId) throws Exception {
        try (DataMutex mutex = DataMutex.create()) {
            return mutex.batchrequire(List.of(HostSetup.convertLock(billId))).get(String.valueOf(billId));
        }
    }

    static List<DynamicObject> rows(DynamicObject bill) {
        return bill.getDynamicObjectCollection("entryentity");
    }

    @Test
    void pushBuildsTargetBillsByTheRule() {
        // A-1 has rows with quantities 2 and 0, and B-1 has rows with 1 and 3; both bills are in
        // status C and org 1.
        DynamicObject a = host.saveSourceBill("A-1", "C", 1L, 2, 0);
        DynamicObject b = host.saveSourceBill("B-1", "C", 1L, 1, 3);
        ConvertOperationResult result = new ConvertEngine().push(pushArgs(HostSetup.selectRows(a, b)));

        assertTrue(result.isSuccess());
        List<DynamicObject> targets = result.getTargetDataObjects();
        assertEquals(2, targets.size());
        DynamicObject targetB = targets.get(1);
        assertEquals("B-1", targetB.get("srcbillno"));
        assertEquals("由申请单生成", targetB.get("remark"));
        DynamicObject row = rows(targetB).get(1);
        assertDec("60", row, "amount");
        // Each target row carries link rows that point back to the source bill and the source
        // entry.
        DynamicObject link = row.getDynamicObjectCollection("entryentity_lk").get(0);
        assertEquals(b.getPkValue(), link.get("sbillid"));
        assertEquals(rows(b).get(1).getPkValue(), link.get("sid"));
        assertNotNull(link.get("stableid"));
        assertDec("3", row, "qty");
        // the failing row is absent and its bill report says why
        assertEquals(1, rows(targets.get(0)).size());
        assertTrue(result.getBillReports().get(0).toString().contains("不符合条件： 数量大于0"), result.getBillReports().toString());
        // With no bill-type layout in play, the target form id is the target entity number.
        assertEquals(HostSetup.TGT, result.getTargetBillFormId());
    }

    @Test
    void pushAnswersEngineMessagesOnBadRequests() {
        // Each bad request gets a message on the result instead of an exception: an empty
        // selection, a blank target type, and a bill in status A that no registered rule accepts.
        assertEquals("未选择需要下推的数据", new ConvertEngine().push(pushArgs(new ArrayList<>())).getMessage());
        PushArgs noTarget = pushArgs(HostSetup.selectRows(host.saveSourceBill("A-1", "C", 1L, 1)));
        noTarget.setTargetEntityNumber(" ");
        assertEquals("未指定目标单类型", new ConvertEngine().push(noTarget).getMessage());
        ConvertOperationResult noRule = new ConvertEngine().push(pushArgs(HostSetup.selectRows(host.saveSourceBill("D-1", "A", 1L, 1))));
        assertFalse(noRule.isSuccess());
        assertEquals("无匹配规则", noRule.getMessage());
    }

    @Test
    void groupingMergesBillsAndRows() {
        // Head grouping on org and entry grouping on material merge both bills into one target,
        // and rows with the same material into one row.
        host.rule.getGroupByPolicy().getHeadGroupKeys().add("org");
        host.rule.getGroupByPolicy().getEntryGroupKeys().add("material");
        DynamicObject a = host.saveSourceBill("A-1", "C", 1L, 2, 3);
        DynamicObject b = host.saveSourceBill("B-1", "C", 1L, 4);
        List<DynamicObject> targets = new ConvertEngine().push(pushArgs(HostSetup.selectRows(a, b))).getTargetDataObjects();
        assertEquals(1, targets.size());
        assertEquals(2, rows(targets.get(0)).size());
        DynamicObject m1 = rows(targets.get(0)).get(0);
        // The qty of 6 is A-1's 2 plus B-1's 4, the only pair from the two bills that sums to 6.
        assertDec("6", m1, "qty");
        // 数量、金额逐行取值后累加，单价取第一行
        assertDec("10", m1, "price");
        assertDec("60", m1, "amount");
        // The two link rows show that both merged source rows stay traceable.
        assertEquals(2, m1.getDynamicObjectCollection("entryentity_lk").size());
    }

    @Test
    void rulesApplyInPriorityOrderAndFormulaErrorsAreReported() {
        // r0, with priority 0, matches status C and sets a constant remark, and the report shows
        // that r0 was the rule used.
        ConvertRuleElement first = host.newRule("r0", "优先规则", 0, "status", "C");
        first.getFieldMapPolicy().getFieldMaps().add(new FieldMapItem("remark", FieldConvertType.Const, "优先"));
        ConvertRuleCache.register(first);
        ConvertOperationResult result = new ConvertEngine().push(pushArgs(HostSetup.selectRows(host.saveSourceBill("A-1", "C", 1L, 1))));
        assertEquals("r0", result.getBillReports().get(0).getRuleId());

        // The cache is rebuilt with only the demo rule, which now maps amount through a formula
        // that divides by zero.
        ConvertRuleCache.clear();
        host.rule.getFieldMapPolicy().getFieldMaps().add(new FieldMapItem("amount", FieldConvertType.Formula, "price / 0"));
        ConvertRuleCache.register(host.rule);
        result = new ConvertEngine().push(pushArgs(HostSetup.selectRows(host.saveSourceBill("B-1", "C", 1L, 1))));
        assertEquals("公式配置中除数不能为0", result.getMessage());
        // The formula error comes back as the result message for both push and pushAndSave.
        result = new ConvertEngine().pushAndSave(pushArgs(HostSetup.selectRows(host.saveSourceBill("C-1", "C", 1L, 1))));
        assertEquals("公式配置中除数不能为0", result.getMessage());
    }

    @Test
    void selectedRowsDeletedSinceSelectionAreNotPushed() throws Exception {
        // D-1 has three rows. The selection keeps the first two, then the first row is removed and
        // the bill is saved again.
        DynamicObject d = host.saveSourceBill("D-1", "C", 1L, 1, 2, 3);
        List<ListSelectedRow> selected = HostSetup.selectRows(d).subList(0, 2);
        rows(d).remove(0);
        SaveServiceHelper.save(new DynamicObject[]{d});
        ConvertOperationResult result = new ConvertEngine().push(pushArgs(selected));
        // Push leaves the source lock held, so it is released before the same bill is pushed
        // again.
        HostSetup.releaseLocks(result);
        assertEquals(1, rows(result.getTargetDataObjects().get(0)).size());
        assertDec("2", rows(result.getTargetDataObjects().get(0)).get(0), "qty");
        // Only the deleted row is selected now, so no target is built.
        ConvertOperationResult none = new ConvertEngine().push(pushArgs(selected.subList(0, 1)));
        assertTrue(none.getTargetDataObjects().isEmpty());
    }

    @Test
    void billTypeLayoutIsTheTargetForm() {
        // Builds a bill-type entity whose layoutsolution points at form design L1 and stores one
        // bill type of it. It also adds metadata rows that tie L1, form demo_tgt_ext, to the
        // entity design of the target bill.
        MainEntityType billType = new MainEntityType("bos_billtype", "单据类型");
        billType.setPrimaryKey(new LongProp("id"));
        billType.addProperty(new VarcharProp("layoutsolution"));
        EntityMetadataCache.register(billType);
        DynamicObject orderType = new DynamicObject(billType);
        orderType.set("layoutsolution", "L1");
        SaveServiceHelper.save(new DynamicObject[]{orderType});
        DB.update(DBRoute.meta, "INSERT INTO T_META_ENTITYDESIGN (FId, FNumber) VALUES (?, ?)", new Object[]{"E1", HostSetup.TGT});
        DB.update(DBRoute.meta, "INSERT INTO T_META_FORMDESIGN (FId, FNumber, FEntityId) VALUES (?, ?, ?)", new Object[]{"L1", "demo_tgt_ext", "E1"});
        PushAndDrawUtil.registerForm("demo_tgt_ext");
        // The target gains a bill-type field, filled by a constant map with the stored type's id,
        // so the result's target form becomes demo_tgt_ext instead of the target entity number.
        host.tgtType.addProperty(new LongProp("billtype"));
        host.tgtType.setBillType("billtype");
        host.rule.getFieldMapPolicy().getFieldMaps().add(new FieldMapItem("billtype", FieldConvertType.Const, String.valueOf(orderType.getPkValue())));
        ConvertOperationResult result = new ConvertEngine().push(pushArgs(HostSetup.selectRows(host.saveSourceBill("A-1", "C", 1L, 1))));
        assertEquals("demo_tgt_ext", result.getTargetBillFormId());
    }

    @Test
    void lockedBillIsRefusedAndSavedPushReleasesLocks() throws Exception {
        DynamicObject a = host.saveSourceBill("A-1", "C", 1L, 1);
        Map<String, Object> lock = HostSetup.convertLock(a.getPkValue());
        // While the test holds the convert lock, pushAndSave fails and the bill's report is not
        // fully successful. The lock is released inside the try.
        try (DataMutex mutex = DataMutex.create()) {
            mutex.batchrequire(List.of(lock));
            ConvertOperationResult refused = new ConvertEngine().pushAndSave(pushArgs(HostSetup.selectRows(a)));
            assertFalse(refused.isSuccess());
            assertFalse(refused.getBillReports().get(0).isFullSuccess());
            mutex.batchRelease(List.of(lock));
        }
        ConvertOperationResult saved = new ConvertEngine().pushAndSave(pushArgs(HostSetup.selectRows(a)));
        assertEquals(1, saved.getTargetBillIds().size());
        // Reloaded from storage, the saved target has amount 10 and links back to A-1.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(saved.getTargetBillIds().iterator().next(), HostSetup.TGT);
        assertDec("10", rows(stored).get(0), "amount");
        assertEquals(a.getPkValue(), rows(stored).get(0).getDynamicObjectCollection("entryentity_lk").get(0).get("sbillid"));
        // the locks were released, so a second save is not refused
        assertEquals(1, new ConvertEngine().pushAndSave(pushArgs(HostSetup.selectRows(a))).getTargetBillIds().size());

        PushArgs askSave = pushArgs(HostSetup.selectRows(host.saveSourceBill("B-1", "C", 1L, 1)));
        // autoSave on a plain push does not save: no ids come back, but the target object does.
        askSave.setAutoSave(true);
        ConvertOperationResult cached = new ConvertEngine().push(askSave);
        assertTrue(cached.getTargetBillIds().isEmpty());
        assertEquals(1, cached.getTargetDataObjects().size());

        // a plugin's error after the lock still releases it
        addFailingPlugIn();
        DynamicObject c = host.saveSourceBill("C-1", "C", 1L, 1);
        assertThrows(IllegalStateException.class, () -> new ConvertEngine().push(pushArgs(HostSetup.selectRows(c))));
        assertTrue(lockFree(c.getPkValue()));
    }

    @Test
    void countAndCheckRuleConditions() {
        ConvertRuleCache.clear();
        // r1 needs status C at priority 1, and r2 needs org 1 at priority 2; the demo rule has
        // been cleared away.
        ConvertRuleCache.register(host.newRule("r1", "仅审核", 1, "status", "C"));
        ConvertRuleCache.register(host.newRule("r2", "全部", 2, "org", "1"));
        DynamicObject a = host.saveSourceBill("A-1", "C", 1L, 1);
        DynamicObject b = host.saveSourceBill("B-1", "A", 1L, 1);
        PushArgs count = pushArgs(HostSetup.selectRows(a, b));
        // countUserRule makes the result map each source bill id to the rule it used: A-1, in
        // status C, gets r1, and B-1, in status A, falls to r2.
        count.setCountUserRule(true);
        Map<Object, String> used = new ConvertEngine().push(count).getBillUseRuleMap();
        assertEquals("r1", used.get(a.getPkValue()));
        assertEquals("r2", used.get(b.getPkValue()));

        // r1 drops out because B-1 is in status A, while r2's org condition holds for both bills.
        // An empty selection gives an empty list.
        List<ConvertRuleElement> passed = new ConvertEngine().checkRunRuleCondition(pushArgs(HostSetup.selectRows(a, b)));
        assertEquals(1, passed.size());
        assertEquals("r2", passed.get(0).getId());
        assertTrue(new ConvertEngine().checkRunRuleCondition(pushArgs(new ArrayList<>())).isEmpty());
    }

    @Test
    void beforeDrawGivesTheFilterOfDrawableRows() {
        // A-1 has rows of 2 and 0 in status C, and B-1 has one row of 5 in status A.
        host.saveSourceBill("A-1", "C", 1L, 2, 0);
        host.saveSourceBill("B-1", "A", 1L, 5);
        BeforeDrawArgs args = new BeforeDrawArgs();
        args.setSourceEntityNumber(HostSetup.SRC);
        args.setTargetEntityNumber(HostSetup.TGT);
        args.setRuleId(HostSetup.RULE);
        // Draw needs a target page id, and a missing one is answered by a message.
        assertEquals("未指定目标单PageId", new ConvertEngine().beforeDraw(args).getMessage());
        args.setTargetPageId("page1");
        BeforeDrawOpResult result = (BeforeDrawOpResult) new ConvertEngine().beforeDraw(args);

        assertTrue(result.isSuccess());
        assertEquals(HostSetup.SRC, result.getDrawSourceLayout());
        // The serialized draw filter, queried back against the source rows, selects only quantity
        // 2. The 0 row fails the quantity condition, and B-1's status is not accepted.
        QFilter filter = QFilter.fromSerializedString(result.getDrawFilter());
        List<Object> qtys = new ArrayList<>();
        try (DataSet ds = ORM.create().queryDataSet("test", HostSetup.SRC, "entryentity.qty", new QFilter[]{filter})) {
            ds.forEachRemaining(row -> qtys.add(((Number) row.get("entryentity.qty")).intValue()));
        }
        assertEquals(List.of(2), qtys);
    }

    @Test
    void drawPutsRowsOfSeveralBillsIntoOneTarget() throws Exception {
        DynamicObject a = host.saveSourceBill("A-1", "C", 1L, 2);
        DynamicObject b = host.saveSourceBill("B-1", "C", 1L, 3, 4);
        DrawArgs args = new DrawArgs();
        args.setSourceEntityNumber(HostSetup.SRC);
        args.setTargetEntityNumber(HostSetup.TGT);
        args.setRuleId(HostSetup.RULE);
        args.setSelectedRows(HostSetup.selectRows(a, b));
        assertEquals("未指定目标单PageId", new ConvertEngine().draw(args).getMessage());
        args.setTargetPageId("page1");
        ConvertOperationResult result = new ConvertEngine().draw(args);

        // Rows from A-1 and B-1 land in one target, three rows in all, and the third row is linked
        // to B-1.
        assertEquals(1, result.getTargetDataObjects().size());
        List<DynamicObject> drawn = rows(result.getTargetDataObjects().get(0));
        assertEquals(3, drawn.size());
        assertEquals(b.getPkValue(), drawn.get(2).getDynamicObjectCollection("entryentity_lk").get(0).get("sbillid"));

        addFailingPlugIn();
        DynamicObject c = host.saveSourceBill("C-1", "C", 1L, 1);
        args.setSelectedRows(HostSetup.selectRows(c));
        // As with push, a failing plugin during draw still leaves C-1's lock free.
        assertThrows(IllegalStateException.class, () -> new ConvertEngine().draw(args));
        assertTrue(lockFree(c.getPkValue()));
    }

    @Test
    void pushRefusesRowsPushedBeforeAndUsesRequestData() {
        DynamicObject a = host.saveSourceBill("A-1", "C", 1L, 1);
        // With push-again forbidden, a second pushAndSave of the already pushed row saves nothing,
        // and its report is not fully successful.
        host.rule.getOptionPolicy().setPushAgainForbidden(true);
        assertEquals(1, new ConvertEngine().pushAndSave(pushArgs(HostSetup.selectRows(a))).getTargetBillIds().size());
        ConvertOperationResult again = new ConvertEngine().pushAndSave(pushArgs(HostSetup.selectRows(a)));
        assertTrue(again.getTargetBillIds().isEmpty());
        assertFalse(again.getBillReports().get(0).isFullSuccess());

        host.rule.getOptionPolicy().setPushAgainForbidden(false);
        DynamicObject changed = BusinessDataServiceHelper.loadSingle(a.getPkValue(), HostSetup.SRC);
        rows(changed).get(0).set("qty", BigDecimal.valueOf(7));
        // The reloaded bill's row is changed to 7 in memory only. Passing it as mock source data
        // makes push use it instead of the stored data.
        PushArgs mock = pushArgs(HostSetup.selectRows(a));
        mock.setMockSourceBills(List.of(changed));
        assertDec("7", rows(new ConvertEngine().push(mock).getTargetDataObjects().get(0)).get(0), "qty");
    }
}
