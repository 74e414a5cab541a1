package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;

/**
 * 构建非直接关联的目标单分录行：每个非关联源单分录行，在同一源单生成的目标单的对应分录中新增一行
 */
public class CreateDependEntityRowsAction extends AbstractConvertAction {

    public CreateDependEntityRowsAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        LinkEntityMap linkEntityMap = this.ruleContext.getRuleCompiler().getLinkEntityMap();
        if (linkEntityMap.getDependEntityKeys().isEmpty()) {
            return;
        }
        // 源单内码 -> 由它生成的（第一张）目标单
        Map<String, DynamicObject> billTargets = new HashMap<>();
        for (DynamicObject targetBill : this.ruleContext.getTargetBills()) {
            List<DynamicObject> sourceRows = this.ruleContext.getTargetRowSources().get(targetBill);
            if (sourceRows != null) {
                for (DynamicObject sourceRow : sourceRows) {
                    billTargets.putIfAbsent(String.valueOf(sourceRow.get(LinkEntityMap.BILL_ID)), targetBill);
                }
            }
        }
        for (Map.Entry<String, String> item : linkEntityMap.getDependEntityKeys().entrySet()) {
            EntityType targetEntity = this.context.getTargetMainType().getAllEntities().get(item.getValue());
            List<DynamicObject> dependRows = linkEntityMap.getDependRows().get(item.getKey());
            if (targetEntity == null || targetEntity instanceof MainEntityType || dependRows == null) {
                continue;
            }
            for (DynamicObject dependRow : dependRows) {
                DynamicObject targetBill = billTargets.get(String.valueOf(dependRow.get(LinkEntityMap.BILL_ID)));
                if (targetBill == null) {
                    continue;
                }
                DynamicObjectCollection rows = CreateLinkEntityRowsAction.getEntityRows(targetBill, targetEntity);
                DynamicObject row = rows.addNew();
                if (row.containsProperty("seq")) {
                    row.set("seq", rows.size());
                }
                List<DynamicObject> sources = new ArrayList<>(1);
                sources.add(dependRow);
                this.ruleContext.getTargetRowSources().put(row, sources);
            }
        }
    }
}
