/*
 * Target bills and grouped source rows are paired by index: the i-th target bill takes the i-th
 * group list, and each inner list becomes one row. CreateDependEntityRowsAction also uses the
 * static helpers, so their row numbering and source recording apply to depend rows too.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.SingleRuleContext;

// 构建目标单关联实体的行：每个目标单行分组一行，记录其来源行
public class CreateLinkEntityRowsAction extends AbstractConvertAction {

    public CreateLinkEntityRowsAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        String targetLinkEntityKey = this.ruleContext.getRuleCompiler().getLinkEntityMap().getTargetLinkEntityKey();
        EntityType targetEntity = this.context.getTargetMainType().getAllEntities().get(targetLinkEntityKey);
        // 关联实体为单头（整单转换）时，表头即目标单行，来源已在构建表头时记录
        if (targetEntity == null || targetEntity instanceof MainEntityType) {
            return;
        }
        List<DynamicObject> targetBills = this.ruleContext.getTargetBills();
        List<List<List<DynamicObject>>> groupedRows = this.ruleContext.getGroupedSourceRows();
        // The loop stops at the shorter of the two lists, so extra target bills or extra groups
        // get no rows.
        for (int i = 0; i < targetBills.size() && i < groupedRows.size(); i++) {
            DynamicObjectCollection rows = getEntityRows(targetBills.get(i), targetEntity);
            for (List<DynamicObject> rowGroup : groupedRows.get(i)) {
                // A copy of the group is stored, so later changes to the grouped list do not alter
                // the recorded sources.
                createRow(this.ruleContext, rows, new ArrayList<>(rowGroup));
            }
        }
    }

    // 新增一行并记录其来源行
    static void createRow(SingleRuleContext ruleContext, DynamicObjectCollection rows, List<DynamicObject> sourceRows) {
        DynamicObject row = rows.addNew();
        if (row.containsProperty("seq")) {
            // seq is the row's 1-based position right after it is added. For example, the third
            // row gets 3.
            row.set("seq", rows.size());
        }
        ruleContext.getTargetRowSources().put(row, sourceRows);
    }

    // 目标单中某分录的行集合；子分录放在其上级分录的最后一行下（没有时新增一行）
    static DynamicObjectCollection getEntityRows(DynamicObject targetBill, EntityType entity) {
        // An entity whose parent is not an entity type, or is the main type, is a direct entry of
        // the bill. Deeper entities recurse upward through their parents.
        if (!(entity.getParent() instanceof EntityType) || entity.getParent() instanceof MainEntityType) {
            return targetBill.getDynamicObjectCollection(entity.getName());
        }
        DynamicObjectCollection parentRows = getEntityRows(targetBill, (EntityType) entity.getParent());
        // Example: for a sub-entry under entry E, rows go under the last row of E. That row is
        // created empty if E has no rows yet.
        DynamicObject parentRow = parentRows.isEmpty() ? parentRows.addNew() : parentRows.get(parentRows.size() - 1);
        return parentRow.getDynamicObjectCollection(entity.getName());
    }
}
