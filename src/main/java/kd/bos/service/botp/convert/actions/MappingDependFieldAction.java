/*
 * Fills target entries fed from depend source entries, walking the map of source entry key to
 * target entry key. It reuses MappingFieldAction's batch pre-call and per-entity mapping, but does
 * no head or link-entity mapping.
 */
package kd.bos.service.botp.convert.actions;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;

// 为非直接关联的目标单分录行映射赋值：取值自其来源的源单分录行
public class MappingDependFieldAction extends MappingFieldAction {

    public MappingDependFieldAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        // 不执行父类的单头、关联实体赋值
        LinkEntityMap linkEntityMap = this.ruleContext.getRuleCompiler().getLinkEntityMap();
        Set<String> mappedEntities = new HashSet<>();
        for (Map.Entry<String, String> item : linkEntityMap.getDependEntityKeys().entrySet()) {
            List<DynamicObject> dependRows = linkEntityMap.getDependRows().get(item.getKey());
            if (dependRows != null) {
                // Pre-call runs for every source entry that has loaded rows, even when its target
                // entry was already mapped, so batch functions see all of their rows.
                batchPreCall(dependRows);
            }
            // 多个源单分录对应同一目标分录时只赋值一次
            if (mappedEntities.add(item.getValue())) {
                mapEntity(item.getValue(), false);
            }
        }
    }
}
