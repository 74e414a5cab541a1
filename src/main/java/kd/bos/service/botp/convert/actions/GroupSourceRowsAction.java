package kd.bos.service.botp.convert.actions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;

/**
 * 对源单数据行分组：按单头分组字段分成目标单（未设置时一张源单一张目标单），
 * 再按分录分组字段分成目标单行（未设置时一个源单行一个目标单行）
 */
public class GroupSourceRowsAction extends AbstractConvertAction {

    public GroupSourceRowsAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        LinkEntityMap linkEntityMap = this.ruleContext.getRuleCompiler().getLinkEntityMap();
        Map<String, DynamicProperty> fldProperties = linkEntityMap.getSrcFldPropertys();
        List<String> headGroupKeys = this.ruleContext.getRule().getGroupByPolicy().getHeadGroupKeys();
        List<String> entryGroupKeys = this.ruleContext.getRule().getGroupByPolicy().getEntryGroupKeys();

        Map<List<Object>, List<DynamicObject>> billGroups = new LinkedHashMap<>();
        for (DynamicObject sourceRow : linkEntityMap.getSourceRows()) {
            List<Object> billKey = headGroupKeys.isEmpty()
                    ? Collections.singletonList(normalize(sourceRow.get(LinkEntityMap.BILL_ID)))
                    : buildKey(fldProperties, sourceRow, headGroupKeys);
            billGroups.computeIfAbsent(billKey, k -> new ArrayList<>()).add(sourceRow);
        }

        List<List<List<DynamicObject>>> groupedRows = this.ruleContext.getGroupedSourceRows();
        groupedRows.clear();
        for (List<DynamicObject> billRows : billGroups.values()) {
            List<List<DynamicObject>> rowGroups = new ArrayList<>();
            if (entryGroupKeys.isEmpty()) {
                for (DynamicObject sourceRow : billRows) {
                    List<DynamicObject> rowGroup = new ArrayList<>(1);
                    rowGroup.add(sourceRow);
                    rowGroups.add(rowGroup);
                }
            } else {
                Map<List<Object>, List<DynamicObject>> entryGroups = new LinkedHashMap<>();
                for (DynamicObject sourceRow : billRows) {
                    entryGroups.computeIfAbsent(buildKey(fldProperties, sourceRow, entryGroupKeys), k -> new ArrayList<>()).add(sourceRow);
                }
                rowGroups.addAll(entryGroups.values());
            }
            groupedRows.add(rowGroups);
        }
    }

    private static List<Object> buildKey(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, List<String> keys) {
        List<Object> values = new ArrayList<>(keys.size());
        for (String key : keys) {
            values.add(normalize(SortSourceRowsAction.getRowValue(fldProperties, sourceRow, key)));
        }
        return values;
    }

    // 分组值归一：数值去掉尾零，基础资料取内码，其余按字符串比较
    private static Object normalize(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }
}
