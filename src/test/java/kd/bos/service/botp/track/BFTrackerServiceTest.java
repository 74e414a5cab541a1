/*
 * Drives BFTrackerService write-back from pushed target bills to their source bill. The tests
 * cover Add, Lessen and Cover items, applying only the difference on resave, taking values back
 * when rows are emptied, refusing or allowing one excess, close status and the row-count limit.
 * setUp saves one source bill, S-1, in status C with one row of quantity 10. The rule helper
 * registers an Add item from target qty to source pushedqty, with an excess check of pushedqty >
 * qty.
 */
package kd.bos.service.botp.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ExcessCheckType;
import kd.bos.entity.botp.WriteBackRuleCache;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.WriteBackType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.exception.KDBizException;
import kd.bos.entity.property.VarcharProp;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.service.botp.convert.ConvertEngine;
import kd.bos.service.botp.example.HostSetup;
import kd.bos.service.botp.track.helper.BFTrackerDbService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BFTrackerServiceTest {
    HostSetup host;
    DynamicObject source;

    @BeforeEach
    void setUp() {
        SaveServiceHelper.clear();
        ConvertRuleCache.clear();
        WriteBackRuleCache.clear();
        host = new HostSetup();
        source = host.saveSourceBill("S-1", "C", 1L, 10);
    }

    WriteBackRuleElement rule(ExcessCheckType excessCheck) {
        // addItem takes the target formula first and the source field second.
        WriteBackRuleElement rule = new WriteBackRuleElement("wb", HostSetup.SRC, HostSetup.TGT, "entryentity")
                .addItem("qty", "pushedqty", WriteBackType.Add);
        rule.setExcessCheck(excessCheck, "pushedqty > qty", "超出申请数量");
        WriteBackRuleCache.register(rule);
        return rule;
    }

    /** 下推出一张目标单（目标行数量为 qty），并释放下推留给调用方的源单锁 */
    DynamicObject pushTarget(double qty) throws Exception {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(HostSetup.SRC);
        args.setTargetEntityNumber(HostSetup.TGT);
        args.setSelectedRows(HostSetup.selectRows(source));
        ConvertOperationResult result = new ConvertEngine().push(args);
        HostSetup.releaseLocks(result);
        DynamicObject target = result.getTargetDataObjects().get(0);
        // Only the in-memory target row changes; the target reaches storage only through a later
        // BFTrackerService.save.
        row(target).set("qty", BigDecimal.valueOf(qty));
        return target;
    }

    static DynamicObject row(DynamicObject bill) {
        return bill.getDynamicObjectCollection("entryentity").get(0);
    }

    /**
     * Reloads the source bill each time, so assertions see stored values rather than the local
     * source object.
     */
    BigDecimal source(String field) {
        return row(BusinessDataServiceHelper.loadSingle(source.getPkValue(), HostSetup.SRC)).getBigDecimal(field);
    }

    void assertSource(String field, int expected) {
        assertEquals(0, BigDecimal.valueOf(expected).compareTo(source(field)), field + "=" + source(field));
    }

    int trackerRecords(DynamicObject target) {
        // Tracker records are read by the main table ids of both bill types, the source bill id
        // and the target bill id.
        Long srcMain = ConvertMetaServiceHelper.loadTableDefine(HostSetup.SRC, HostSetup.SRC).getTableId();
        Long tgtMain = ConvertMetaServiceHelper.loadTableDefine(HostSetup.TGT, HostSetup.TGT).getTableId();
        return new BFTrackerDbService().readBillTracker(Set.of(srcMain), Set.of((Long) source.getPkValue()), tgtMain,
                new Long[]{(Long) target.getPkValue()}).size();
    }

    @Test
    void saveWritesBackAndResaveAppliesTheDifference() throws Exception {
        rule(ExcessCheckType.Forbid);
        DynamicObject target = pushTarget(4);
        BFTrackerService.save(new DynamicObject[]{target}, null);
        assertSource("pushedqty", 4);
        assertEquals(1, trackerRecords(target));

        row(target).set("qty", BigDecimal.valueOf(6));
        // Resaving with qty 6 applies only the difference of 2, giving 6 rather than 10.
        BFTrackerService.save(new DynamicObject[]{target}, null);
        assertSource("pushedqty", 6);

        // A second target of 12 would bring pushedqty to 18, above the source qty of 10. The save
        // is refused with the row positions and the rule's message, and pushedqty is unchanged.
        DynamicObject excess = pushTarget(12);
        KDBizException refused = assertThrows(KDBizException.class, () -> BFTrackerService.save(new DynamicObject[]{excess}, null));
        assertTrue(refused.getMessage().contains("订单明细第1行") && refused.getMessage().contains("物料明细第1行")
                && refused.getMessage().contains("超出申请数量"), refused.getMessage());
        assertSource("pushedqty", 6);

        // Emptying the target's rows and saving takes back the 6 and removes the tracker record.
        target.getDynamicObjectCollection("entryentity").clear();
        BFTrackerService.save(new DynamicObject[]{target}, null);
        assertSource("pushedqty", 0);
        assertEquals(0, trackerRecords(target));
    }

    @Test
    void pushAndSaveWritesBackAndFailsBillsOnExcess() {
        rule(ExcessCheckType.Forbid);
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(HostSetup.SRC);
        args.setTargetEntityNumber(HostSetup.TGT);
        args.setSelectedRows(HostSetup.selectRows(source));
        // pushAndSave writes back the full 10 of the source row.
        ConvertOperationResult saved = new ConvertEngine().pushAndSave(args);
        assertSource("pushedqty", 10);
        DynamicObject target = BusinessDataServiceHelper.loadSingle(saved.getTargetBillIds().iterator().next(), HostSetup.TGT);
        assertEquals(1, trackerRecords(target));

        // Pushing again would reach 20, so the bill fails and its report names the excess. No
        // second target is stored.
        ConvertOperationResult excess = new ConvertEngine().pushAndSave(args);
        assertTrue(excess.getTargetBillIds().isEmpty());
        assertTrue(excess.getBillReports().get(0).toString().contains("超出申请数量"), excess.getBillReports().toString());
        assertEquals(1, BusinessDataServiceHelper.loadAll(HostSetup.TGT).size());
        assertSource("pushedqty", 10);
    }

    @Test
    void lessenAndCoverItems() throws Exception {
        // Lessen subtracts target qty from source qty, and Cover sets source price to target qty
        // times 2. A target qty of 4 gives qty 10 - 4 = 6 and price 8.
        WriteBackRuleCache.register(new WriteBackRuleElement("wb2", HostSetup.SRC, HostSetup.TGT, "entryentity")
                .addItem("qty", "qty", WriteBackType.Lessen).addItem("qty * 2", "price", WriteBackType.Cover));
        DynamicObject target = pushTarget(4);
        BFTrackerService.save(new DynamicObject[]{target}, null);
        assertSource("qty", 6);
        assertSource("price", 8);
        // Lowering the target to 3 gives 1 back to qty, making it 7, and price is covered anew
        // with 6.
        row(target).set("qty", BigDecimal.valueOf(3));
        BFTrackerService.save(new DynamicObject[]{target}, null);
        assertSource("qty", 7);
        assertSource("price", 6);
    }

    @Test
    void excessIsAllowedOnceWhenTheRuleSaysSo() throws Exception {
        rule(ExcessCheckType.CanExcessOneTime);
        // 8 and then 5 reach 13, past 10, which uses up the one allowed excess. The next push of 1
        // is refused, and pushedqty stays 13.
        BFTrackerService.save(new DynamicObject[]{pushTarget(8)}, null);
        BFTrackerService.save(new DynamicObject[]{pushTarget(5)}, null);
        assertSource("pushedqty", 13);
        DynamicObject again = pushTarget(1);
        assertThrows(KDBizException.class, () -> BFTrackerService.save(new DynamicObject[]{again}, null));
        assertSource("pushedqty", 13);
    }

    @Test
    void closeStatusIsSetAndTooManyRowsAreRefused() throws Exception {
        // A rowstatus field is added to the source entry for the close status. The close item sets
        // B when pushedqty >= qty holds, as 10 >= 10 does here.
        host.srcType.getAllEntities().get("entryentity").addProperty(new VarcharProp("rowstatus"));
        rule(ExcessCheckType.Forbid).setCloseStatus("rowstatus", "B", "A", "pushedqty >= qty");
        BFTrackerService.save(new DynamicObject[]{pushTarget(10)}, null);
        assertEquals("B", row(BusinessDataServiceHelper.loadSingle(source.getPkValue(), HostSetup.SRC)).get("rowstatus"));

        // A max write-back count of 0 makes this save fail with the capacity message, and finally
        // clears the parameter for the other tests.
        ParameterReaderServiceImpl.setCustomParameter("KEY_BOTP_WRITEBACK_MAX_COUNT", "0");
        try {
            DynamicObject more = pushTarget(1);
            KDBizException refused = assertThrows(KDBizException.class, () -> BFTrackerService.save(new DynamicObject[]{more}, null));
            assertTrue(refused.getMessage().contains("超过了系统处理能力"), refused.getMessage());
        } finally {
            ParameterReaderServiceImpl.setCustomParameter("KEY_BOTP_WRITEBACK_MAX_COUNT", null);
        }
    }
}
