/*
 * Compiles one write-back rule for a target and source bill type into an item compiler per source
 * field and three optional formulas. The excess-check, excess-mode selection and close-status
 * formulas are each null when their text is blank. BFTrackBatchExecuter uses the items to compute
 * amounts. checkExcess and getCloseStatus evaluate the formulas on a source row model.
 */
package kd.bos.service.botp.track.helper;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ExcessCheckType;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.WriteBackRuleItem;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.service.botp.track.getvaluemode.GetFormulaValue;
import kd.bos.service.botp.track.getvaluemode.ReplaceVerValue;

public class WRuleCompiler {

    private final WriteBackRuleElement rule;
    private final Map<String, WRuleItemCompiler> items = new LinkedHashMap<>();
    private final GetFormulaValue excessExpr;
    private final GetFormulaValue selectExpr;
    private final GetFormulaValue closeExpr;

    public WRuleCompiler(WriteBackRuleElement rule, BillEntityType targetMainType, BillEntityType srcMainType) {
        this.rule = rule;
        for (WriteBackRuleItem item : rule.getItems()) {
            // Items are keyed by source field, so when two rule items share a source field, only
            // the last one is kept.
            items.put(item.getSourceField(), new WRuleItemCompiler(item, targetMainType, srcMainType));
        }
        this.excessExpr = compile(srcMainType, rule.getExcessCheckExpression());
        this.selectExpr = compile(srcMainType, rule.getExcessSelectExpression());
        // The close formula is compiled only when a close status field is configured; otherwise
        // getCloseStatus returns null.
        this.closeExpr = StringUtils.isBlank(rule.getCloseStatusField()) ? null : compile(srcMainType, rule.getCloseCondition());
    }

    private static GetFormulaValue compile(BillEntityType srcMainType, String formula) {
        return StringUtils.isBlank(formula) ? null : new GetFormulaValue(srcMainType, formula, FunctionManage.get());
    }

    public WriteBackRuleElement getRule() {
        return rule;
    }

    public Map<String, WRuleItemCompiler> getItems() {
        return items;
    }

    // writeValues 非空为"可超额一次"的复查：各字段减去本次写入量，按写入前的值判断
    public boolean checkExcess(RowDataModel rowDataModel, Map<String, BigDecimal> writeValues) {
        ExcessCheckType type = rule.getExcessCheckType();
        // The select formula picks one of two configured check types. A null, missing or
        // non-boolean result picks the false branch.
        if (type == ExcessCheckType.SelectByFormula) {
            type = isTrue(selectExpr, rowDataModel, Map.of()) ? rule.getExcessSelectTrue() : rule.getExcessSelectFalse();
        }
        // A rule with checking off, an unresolved type or no excess formula never reports an
        // excess.
        if (type == null || type == ExcessCheckType.NoCheck || excessExpr == null) {
            return false;
        }
        // Because && binds before ||, a non-empty writeValues with any type other than
        // CanExcessOneTime reports an excess without evaluating the formula. In every other case
        // the excess formula decides. writeValues must not be null.
        return !writeValues.isEmpty() && type != ExcessCheckType.CanExcessOneTime || isTrue(excessExpr, rowDataModel, writeValues);
    }

    // 规则未设关闭状态时为 null
    public Object getCloseStatus(RowDataModel rowDataModel) {
        if (closeExpr == null) {
            return null;
        }
        // A null or non-boolean formula result gives the open value.
        return isTrue(closeExpr, rowDataModel, Map.of()) ? rule.getCloseValue() : rule.getOpenValue();
    }

    private static boolean isTrue(GetFormulaValue expr, RowDataModel rowDataModel, Map<String, BigDecimal> writeValues) {
        // Only Boolean.TRUE counts as true, so a formula returning null or a non-boolean value is
        // false.
        return expr != null && Boolean.TRUE.equals(expr.getValue(rowDataModel, new ReplaceVerValue() {
            @Override
            public Object replace(String var, Object value) {
                BigDecimal written = writeValues.get(var);
                if (written == null) {
                    return value;
                }
                // Converts the current value through toString to BigDecimal and subtracts the
                // written amount, with null counting as 0. For example, 12 written 5 gives 7, and
                // null written 3 gives -3.
                return (value == null ? BigDecimal.ZERO : new BigDecimal(value.toString())).subtract(written);
            }
        }));
    }
}
