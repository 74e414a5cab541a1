/*
 * Reads getTargetRowSources for the target bills to learn which source bill fed which target, so
 * source rows must already be recorded for each target bill. For each pair of depend entity keys,
 * the source rows cached on the LinkEntityMap are appended through the shared createRow helper, so
 * each new row also gets its source recorded.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;

// 构建非直接关联的目标单分录行：每个非关联源单分录行，在同一源单生成的目标单的对应分录中新增一行
public class CreateDependEntityRowsAction extends AbstractConvertAction {

    public CreateDependEntityRowsAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        LinkEntityMap linkEntityMap = this.ruleContext.getRuleCompiler().getLinkEntityMap();
        // 源单内码 -> 由它生成的（第一张）目标单
        Map<String, DynamicObject> billTargets = new HashMap<>();
        for (DynamicObject targetBill : this.ruleContext.getTargetBills()) {
            // Every target bill is expected to have recorded source rows at this point.
            for (DynamicObject sourceRow : this.ruleContext.getTargetRowSources().get(targetBill)) {
                // Example: if source bill 7 feeds target A and then target B, all depend rows of
                // bill 7 go to A.
                billTargets.putIfAbsent(String.valueOf(sourceRow.get(LinkEntityMap.BILL_ID)), targetBill);
            }
        }
        for (Map.Entry<String, String> item : linkEntityMap.getDependEntityKeys().entrySet()) {
            EntityType targetEntity = this.context.getTargetMainType().getAllEntities().get(item.getValue());
            for (DynamicObject dependRow : linkEntityMap.getDependRows().getOrDefault(item.getKey(), new ArrayList<>())) {
                DynamicObject targetBill = billTargets.get(String.valueOf(dependRow.get(LinkEntityMap.BILL_ID)));
                // Depend rows whose source bill produced no remaining target bill are skipped.
                if (targetBill != null) {
                    CreateLinkEntityRowsAction.createRow(this.ruleContext, CreateLinkEntityRowsAction.getEntityRows(targetBill, targetEntity),
                            new ArrayList<>(List.of(dependRow)));
                }
            }
        }
    }
}
