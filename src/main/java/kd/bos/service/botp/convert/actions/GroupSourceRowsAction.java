/*
 * Splits the rule's flat source rows into two levels. Rows are first split into bill groups by the
 * head group fields, and each bill group is then split into row groups by the entry group fields.
 * Both levels use group, which builds a list key of normalized values and keeps groups in
 * first-seen order, so output order follows input order.
 */
package kd.bos.service.botp.convert.actions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;

// 对源单数据行分组：按单头分组字段分成目标单（未设置时一张源单一张目标单），再按分录分组字段分成目标单行（未设置时一行一组）
public class GroupSourceRowsAction extends AbstractConvertAction {

    public GroupSourceRowsAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        List<String> headGroupKeys = this.ruleContext.getRule().getGroupByPolicy().getHeadGroupKeys();
        List<String> entryGroupKeys = this.ruleContext.getRule().getGroupByPolicy().getEntryGroupKeys();
        this.ruleContext.getGroupedSourceRows().clear();
        for (List<DynamicObject> billRows : group(this.ruleContext.getRuleCompiler().getLinkEntityMap().getSourceRows(), headGroupKeys, true)) {
            this.ruleContext.getGroupedSourceRows().add(group(billRows, entryGroupKeys, false));
        }
    }

    // 按分组字段的值分组；未设置分组字段时，单头按单据内码分组，分录一行一组
    private List<List<DynamicObject>> group(List<DynamicObject> sourceRows, List<String> keys, boolean byBillId) {
        Map<String, DynamicProperty> fldProperties = this.ruleContext.getRuleCompiler().getLinkEntityMap().getSrcFldPropertys();
        Map<Object, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject sourceRow : sourceRows) {
            List<Object> key = new ArrayList<>(keys.size());
            for (String fieldKey : keys) {
                key.add(normalize(SortSourceRowsAction.getRowValue(fldProperties, sourceRow, fieldKey)));
            }
            if (keys.isEmpty()) {
                // With no group fields, the head level keys on the normalized bill id. The entry
                // level uses a fresh Object, which equals no other key, so each row gets its own
                // group.
                key.add(byBillId ? normalize(sourceRow.get(LinkEntityMap.BILL_ID)) : new Object());
            }
            // List keys compare element by element, so rows whose normalized values match at every
            // position share a group.
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(sourceRow);
        }
        return new ArrayList<>(groups.values());
    }

    // 分组值归一：数值去掉尾零，基础资料取内码，其余按字符串比较
    private static Object normalize(Object value) {
        if (value instanceof Number) {
            // Going through BigDecimal text makes equal numbers of different types or scales
            // match: 5, 5L, 5.0 and 5.00 all give "5".
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? null : value.toString();
    }
}
