/*
 * Builds and registers the demo source and target bill types and the status-driven rule that
 * HostExample and the tests share, so constructing a HostSetup must come first. The constructor
 * describes both types, ties the target entry to a link sub-entry and registers everything in the
 * global caches. After that, newRule makes further rules between the same two types,
 * saveSourceBill saves bills of the registered source type, and selectRows, convertLock and
 * releaseLocks turn those bills into push selections and free the locks a push leaves behind.
 */
package kd.bos.service.botp.example;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldConvertType;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 扮演宿主平台：注册源单、目标单类型与转换规则，保存源单。示例与测试共用。
 */
public class HostSetup {
    /**
     * These keys tie the rest of the document to what this class registers: SRC and TGT name the
     * two entity types, and RULE names the rule the constructor registers.
     */
    public static final String SRC = "demo_src";
    public static final String TGT = "demo_tgt";
    public static final String RULE = "demo_rule";

    public BillEntityType srcType;
    public BillEntityType tgtType;
    public ConvertRuleElement rule;

    public HostSetup() {
        srcType = new BillEntityType(SRC, "采购申请单");
        srcType.setPrimaryKey(new LongProp("id"));
        srcType.addProperty(new VarcharProp("billno"));
        srcType.addProperty(new VarcharProp("status"));
        srcType.addProperty(new LongProp("org"));
        srcType.setBillNo("billno");
        srcType.setMainOrg("org");
        EntryType srcEntry = srcType.addEntry(new EntryType("entryentity", "物料明细"));
        srcEntry.setPrimaryKey(new LongProp("id"));
        srcEntry.addProperty(new DynamicProperty("seq", Integer.class));
        srcEntry.addProperty(new VarcharProp("material"));
        srcEntry.addProperty(new DynamicProperty("price", BigDecimal.class));
        srcEntry.addProperty(new DynamicProperty("qty", BigDecimal.class));
        // saveSourceBill starts pushedqty at zero, and the write-back rule in HostExample adds
        // target qty into it.
        srcEntry.addProperty(new DynamicProperty("pushedqty", BigDecimal.class));

        tgtType = new BillEntityType(TGT, "采购订单");
        tgtType.setPrimaryKey(new LongProp("id"));
        tgtType.addProperty(new VarcharProp("billno"));
        tgtType.addProperty(new VarcharProp("srcbillno"));
        tgtType.addProperty(new VarcharProp("remark"));
        tgtType.addProperty(new LongProp("org"));
        tgtType.setBillNo("billno");
        tgtType.setMainOrg("org");
        EntryType tgtEntry = tgtType.addEntry(new EntryType("entryentity", "订单明细"));
        tgtEntry.setPrimaryKey(new LongProp("id"));
        tgtEntry.addProperty(new DynamicProperty("seq", Integer.class));
        tgtEntry.addProperty(new VarcharProp("material"));
        tgtEntry.addProperty(new DynamicProperty("price", BigDecimal.class));
        // addProperty returns the property it added, so setSummable is applied to qty itself; the
        // same holds for amount on the next line.
        tgtEntry.addProperty(new DynamicProperty("qty", BigDecimal.class)).setSummable(true);
        tgtEntry.addProperty(new DynamicProperty("amount", BigDecimal.class)).setSummable(true);
        // The link rows nested under each target row are what HostExample.print reads sbillid and
        // sid from.
        LinkEntryType linkEntry = tgtEntry.addEntry(new LinkEntryType("entryentity_lk", "关联关系"));
        linkEntry.addProperty(new DynamicProperty("qty_old", BigDecimal.class));
        LinkSetItemElement linkItem = new LinkSetItemElement("entryentity", "entryentity_lk");
        // Pairs the target entry with its link entry and lists qty as one of the pairing's control
        // fields.
        linkItem.getCtrlFields().add("qty");
        tgtType.getLinkSet().getItems().add(linkItem);
        // Both types are registered before the rule, which names them only through SRC and TGT.
        EntityMetadataCache.register(srcType);
        EntityMetadataCache.register(tgtType);

        // demo_rule has priority 1 and matches bills whose status equals C.
        rule = newRule(RULE, "审核的申请单下推订单", 1, "status", "C");
        ConvertRuleCache.register(rule);
    }

    /** 状态条件为 stateField = stateValue 的规则；数据条件：数量大于0 */
    public ConvertRuleElement newRule(String id, String name, int priority, String stateField, String stateValue) {
        ConvertRuleElement newRule = new ConvertRuleElement(id, name, SRC, TGT);
        newRule.setPriority(priority);
        // Source rows and target rows are linked entry to entry, with entryentity on both sides.
        newRule.getLinkEntityPolicy().setSourceEntryKey("entryentity");
        newRule.getLinkEntityPolicy().setTargetEntryKey("entryentity");
        FilterCondition state = new FilterCondition();
        // The value is compared as text, so newRule(..., "org", "100") produces the condition org
        // = 100.
        state.getFilterRow().add(new SimpleFilterRow(stateField, "=", stateValue));
        newRule.getFilterPolicy().getRuleCondition().setFilterCondition(state);
        CRCondition dataCondition = new CRCondition();
        FilterCondition data = new FilterCondition();
        // Rows with qty 0, such as A-001's second row, fail this condition.
        data.getFilterRow().add(new SimpleFilterRow("qty", ">", "0"));
        dataCondition.setFilterCondition(data);
        dataCondition.setDescription(new LocaleString("数量大于0"));
        newRule.getFilterPolicy().setDataCondition(dataCondition);
        List<FieldMapItem> maps = newRule.getFieldMapPolicy().getFieldMaps();
        maps.add(new FieldMapItem("srcbillno", FieldConvertType.SourceField, "billno"));
        maps.add(new FieldMapItem("org", FieldConvertType.SourceField, "org"));
        // remark is a constant, so every target bill gets the same text.
        maps.add(new FieldMapItem("remark", FieldConvertType.Const, "由申请单生成"));
        maps.add(new FieldMapItem("material", FieldConvertType.SourceField, "material"));
        maps.add(new FieldMapItem("price", FieldConvertType.SourceField, "price"));
        maps.add(new FieldMapItem("qty", FieldConvertType.SourceField, "qty"));
        // The amount is computed per target row: C-001 (price 10, qty 10) gives 100, and A-001's
        // first row (price 10, qty 5) gives 50.
        maps.add(new FieldMapItem("amount", FieldConvertType.Formula, "price * qty"));
        return newRule;
    }

    /** 保存一张源单，qtys 为各分录行数量，单价依次为 10、20... */
    public DynamicObject saveSourceBill(String billNo, String status, long org, double... qtys) {
        DynamicObject bill = new DynamicObject(srcType);
        bill.set("billno", billNo);
        bill.set("status", status);
        bill.set("org", org);
        // seq drives seq, material and price together. The post-increment on the price line uses
        // the old value first, so row 1 gets M1 and 10, then row 2 gets M2 and 20. Moving that
        // increment would shift these values.
        int seq = 1;
        for (double qty : qtys) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("seq", seq);
            row.set("material", "M" + seq);
            row.set("price", BigDecimal.valueOf(10L * seq++));
            // BigDecimal.valueOf(double) goes through Double.toString, so a qty of 5 is stored as
            // 5.0.
            row.set("qty", BigDecimal.valueOf(qty));
            row.set("pushedqty", BigDecimal.ZERO);
        }
        // The object passed to save is the one returned, and callers read its key values from it.
        // With no qtys the bill is saved with no entry rows, and selectRows later produces nothing
        // for it.
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** 选中源单的全部分录行 */
    public static List<ListSelectedRow> selectRows(DynamicObject... bills) {
        List<ListSelectedRow> rows = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // Makes one selected row per entry row; no bills, or bills without rows, give an empty
            // list.
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                rows.add(new ListSelectedRow(bill.getPkValue(), row.getPkValue(), "entryentity"));
            }
        }
        return rows;
    }

    /** 下推占用源单时申请的锁，键与 ConvertEngine 释放时一致 */
    public static Map<String, Object> convertLock(Object billId) {
        Map<String, Object> lock = new HashMap<>();
        // String.valueOf makes the key text the same whether the id arrives as a Long or a String.
        lock.put("dataObjId", String.valueOf(billId));
        lock.put("groupId", "default_netctrl");
        lock.put("entityKey", SRC);
        lock.put("operationKey", "botp_convert");
        return lock;
    }

    /** 缓存下推把源单锁交给调用方；宿主不缓存页面时直接释放 */
    public static void releaseLocks(ConvertOperationResult result) throws IOException {
        List<Map<String, Object>> locks = new ArrayList<>();
        // When the result carries no ids, an empty list is passed to batchRelease.
        for (String billId : result.getDataMutexSrcBillIds()) {
            locks.add(convertLock(billId));
        }
        // try-with-resources closes the mutex even when batchRelease throws, and that close is
        // where the declared IOException comes from.
        try (DataMutex mutex = DataMutex.create()) {
            mutex.batchRelease(locks);
        }
    }
}
