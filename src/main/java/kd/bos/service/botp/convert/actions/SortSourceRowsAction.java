/*
 * Sorts the flattened source rows held in the link entity map by the rule's sort keys, ascending,
 * with nulls first. One comparator is built per key, and these are chained in key order so that
 * later keys only break ties of earlier ones. Each comparator reads row values through the source
 * field property map, falling back to the row's own property. The list is sorted in place, so
 * every later step sees the new order.
 */
package kd.bos.service.botp.convert.actions;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;

// 按规则的排序字段对源单数据行升序排序（空值在前）；未设排序字段时保持加载顺序（单据顺序、行顺序）
public class SortSourceRowsAction extends AbstractConvertAction {

    public SortSourceRowsAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        List<String> sortKeys = this.ruleContext.getRule().getGroupByPolicy().getSortKeys();
        LinkEntityMap linkEntityMap = this.ruleContext.getRuleCompiler().getLinkEntityMap();
        if (sortKeys.isEmpty()) {
            return;
        }
        Map<String, DynamicProperty> fldProperties = linkEntityMap.getSrcFldPropertys();
        Comparator<DynamicObject> comparator = null;
        for (String sortKey : sortKeys) {
            Comparator<DynamicObject> keyComparator = (r1, r2) -> compareValue(getRowValue(fldProperties, r1, sortKey),
                    getRowValue(fldProperties, r2, sortKey));
            // The first key is the primary order; for keys [a, b], rows order by a, and by b only
            // where a ties.
            comparator = comparator == null ? keyComparator : comparator.thenComparing(keyComparator);
        }
        // List.sort 为稳定排序，排序值相同的行保持原有顺序
        linkEntityMap.getSourceRows().sort(comparator);
    }

    /**
     * Keys absent from the property map are read directly from the row, so the row's own columns
     * such as id, billid and seq can serve as sort keys; a key found in neither place yields null,
     * which sorts first.
     */
    static Object getRowValue(Map<String, DynamicProperty> fldProperties, DynamicObject row, String fieldKey) {
        DynamicProperty property = fldProperties.get(fieldKey);
        return property != null ? property.getValue(row) : (row.containsProperty(fieldKey) ? row.get(fieldKey) : null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValue(Object v1, Object v2) {
        // Nulls sort before any value: null against 5 gives -1, 5 against null gives 1, and two
        // nulls are equal.
        if (v1 == null || v2 == null) {
            return v1 == null ? (v2 == null ? 0 : -1) : 1;
        }
        if (v1 instanceof Number && v2 instanceof Number) {
            // Numbers of different classes compare by decimal value through their string form, so
            // Integer 2 and BigDecimal 2.0 compare equal and 10 sorts after 9.
            return new BigDecimal(v1.toString()).compareTo(new BigDecimal(v2.toString()));
        }
        if (v1 instanceof DynamicObject || v2 instanceof DynamicObject) {
            // Reference values are replaced by their primary key as a string, so ids 10 and 9
            // compare as text and "10" sorts before "9".
            v1 = v1 instanceof DynamicObject ? String.valueOf(((DynamicObject) v1).getPkValue()) : v1;
            v2 = v2 instanceof DynamicObject ? String.valueOf(((DynamicObject) v2).getPkValue()) : v2;
        }
        // Values of one Comparable class use their own ordering; any other pair, such as a string
        // against a number, falls back to comparing their strings.
        if (v1 instanceof Comparable && v1.getClass().isInstance(v2)) {
            return ((Comparable) v1).compareTo(v2);
        }
        return v1.toString().compareTo(v2.toString());
    }
}
