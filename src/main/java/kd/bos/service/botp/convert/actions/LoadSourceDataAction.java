/*
 * Loads the source bills matched to the current rule and flattens them into the link entity map's
 * source rows. doAction resets the rows and bills, loads the bills by id and fails each one not
 * found. For each found bill it expands the link entity's rows, keeps the selected ones and builds
 * one flat row per row. The static helpers are also used by LoadDependEntityRowsAction and
 * PushAgainCheckAction.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.service.botp.convert.BillAndRule;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;

// 加载本规则匹配到的源单，按关联实体的选中行展开为扁平的源单数据行
public class LoadSourceDataAction extends AbstractConvertAction {

    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

    public LoadSourceDataAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        LinkEntityMap linkEntityMap = this.ruleContext.getRuleCompiler().getLinkEntityMap();
        linkEntityMap.getSourceRows().clear();
        this.ruleContext.getSourceBills().clear();
        List<Object> billIds = new ArrayList<>();
        for (BillAndRule billAndRule : this.ruleContext.getBills()) {
            billIds.add(billAndRule.getBillId());
        }
        // 优先使用请求自带的源单数据
        Map<String, DynamicObject> bills = loadSourceBills(billIds, this.ruleContext.getMockSourceBills());
        EntityType linkEntity = this.context.getSourceMainType().getAllEntities().get(linkEntityMap.getSourceLinkEntityKey());
        for (BillAndRule billAndRule : this.ruleContext.getBills()) {
            // The loaded map is keyed by the id as a string, so the lookup converts the id the
            // same way.
            DynamicObject bill = bills.get(String.valueOf(billAndRule.getBillId()));
            if (bill == null) {
                this.resultManager.getReporter().failBill(billAndRule.getBillId(), String.format(ResManager.loadKDString(
                        "没有取到源单数据（内码%s），可能已被删除", "LoadSourceDataAction_0", BOS_MSERVICE_BOTP), billAndRule.getBillId()));
                // A missing bill is reported but stays in the rule's bill list; it only adds no
                // rows.
                continue;
            }
            this.ruleContext.getSourceBills().add(bill);
            int seq = 0;
            for (DynamicObject entityRow : selectRows(getEntityRows(bill, linkEntity), billAndRule, linkEntity)) {
                linkEntityMap.getSourceRows().add(buildSourceRow(linkEntityMap.getSrcRowType(),
                        linkEntityMap.getSrcFldPropertys(), entityRow, bill.getPkValue(), ++seq));
            }
        }
    }

    // 只保留仍存在的选中行（行自身或其上级行被选中）；未指定行，或选中的行不属于本实体及其上级实体时取全部行
    static List<DynamicObject> selectRows(List<DynamicObject> rows, BillAndRule bill, EntityType linkEntity) {
        List<Object> entryIds = bill.getEntryIds();
        if (entryIds.isEmpty()) {
            return rows;
        }
        Set<String> ids = new HashSet<>();
        for (Object entryId : entryIds) {
            ids.add(String.valueOf(entryId));
        }
        List<DynamicObject> selected = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // The walk goes up from the row through its parent rows and stops before the bill
            // head, which has no DynamicObject parent. A row is kept if it, or any ancestor entry
            // row, was selected.
            for (DynamicObject item = row; item != null && item.getParent() instanceof DynamicObject; item = (DynamicObject) item.getParent()) {
                if (ids.contains(String.valueOf(item.getPkValue()))) {
                    selected.add(row);
                    break;
                }
            }
        }
        // If the selection's entity is the link entity or one of its ancestors, the filtered list
        // is returned even when empty. For example, a bill whose chosen entry rows were all
        // deleted then yields no rows rather than every row.
        for (DynamicObjectType entity = linkEntity; entity != null; entity = entity.getParent()) {
            if (entity.getName().equals(bill.getEntryEntityKey())) {
                return selected;
            }
        }
        return selected.isEmpty() ? rows : selected;
    }

    // 取单据中某实体的全部行：单头即单据本身，分录（子分录）逐级展开
    static List<DynamicObject> getEntityRows(DynamicObject bill, EntityType entity) {
        List<DynamicObject> rows = new ArrayList<>();
        // An unknown entity, the head, or an entity whose parent is not an entity type all yield
        // the bill itself as the only row.
        if (entity == null || entity instanceof MainEntityType || !(entity.getParent() instanceof EntityType)) {
            rows.add(bill);
            return rows;
        }
        // Expansion recurses from the head down: for a sub-entry it gets all entry rows first,
        // then joins each row's sub-entry collection in order.
        for (DynamicObject parentRow : getEntityRows(bill, (EntityType) entity.getParent())) {
            rows.addAll(parentRow.getDynamicObjectCollection(entity.getName()));
        }
        return rows;
    }

    // 构建一行扁平的源单数据：字段取自本行，本行实体没有该字段时逐级取上级行、单头
    static DynamicObject buildSourceRow(DynamicObjectType rowType, Map<String, DynamicProperty> fldProperties,
            DynamicObject entityRow, Object billId, int defaultSeq) {
        DynamicObject sourceRow = new DynamicObject(rowType);
        for (Map.Entry<String, DynamicProperty> item : fldProperties.entrySet()) {
            // Every mapped field goes through getFieldValue, so head and parent-row values are
            // copied onto every flat row.
            item.getValue().setValue(sourceRow, getFieldValue(entityRow, item.getKey()));
        }
        // The row's own seq is used only for entry rows (those with a parent object) that define
        // it; a head row always gets the counter passed in.
        Object seq = entityRow.getParent() instanceof DynamicObject && entityRow.containsProperty(LinkEntityMap.ROW_SEQ)
                ? entityRow.get(LinkEntityMap.ROW_SEQ) : null;
        // These fixed keys are set after the mapped fields, so they win over a mapped field of the
        // same name.
        sourceRow.set(LinkEntityMap.ROW_ID, entityRow.getPkValue());
        sourceRow.set(LinkEntityMap.BILL_ID, billId);
        sourceRow.set(LinkEntityMap.ROW_SEQ, seq == null ? Integer.valueOf(defaultSeq) : seq);
        return sourceRow;
    }

    // 字段值：本行实体没有该字段时逐级取上级行、单头；支持 "基础资料.属性" 形式的下级属性
    static Object getFieldValue(DynamicObject entityRow, String fieldKey) {
        // Example: for "material.name", when no object in the chain has that property, it finds
        // the row holding "material". If that value is a DynamicObject, it resolves "name" on it
        // the same way, recursively for deeper paths.
        DynamicObject owner = findOwner(entityRow, fieldKey);
        if (owner != null) {
            return owner.get(fieldKey);
        }
        int dot = fieldKey.indexOf('.');
        // A key with no dot, or one that starts with a dot, is simply absent and gives null.
        if (dot <= 0) {
            return null;
        }
        owner = findOwner(entityRow, fieldKey.substring(0, dot));
        Object value = owner == null ? null : owner.get(fieldKey.substring(0, dot));
        return value instanceof DynamicObject ? getFieldValue((DynamicObject) value, fieldKey.substring(dot + 1)) : null;
    }

    private static DynamicObject findOwner(DynamicObject entityRow, String key) {
        DynamicObject owner = entityRow;
        // Climbs the parent chain until an object defines the key, and returns null once it passes
        // an object with no DynamicObject parent.
        while (owner != null && !owner.containsProperty(key)) {
            owner = owner.getParent() instanceof DynamicObject ? (DynamicObject) owner.getParent() : null;
        }
        return owner;
    }
}
