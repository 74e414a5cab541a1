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

/**
 * 编译后的反写规则：规则项（按源单字段）、超额检查与关闭状态的公式（在源单上求值）
 */
public class WRuleCompiler {

    private final WriteBackRuleElement rule;
    private final BillEntityType srcMainType;
    private final Map<String, WRuleItemCompiler> items = new LinkedHashMap<>();
    private final GetFormulaValue excessExpr;
    private final GetFormulaValue selectExpr;
    private final GetFormulaValue closeExpr;

    public WRuleCompiler(WriteBackRuleElement rule, BillEntityType targetMainType, BillEntityType srcMainType) {
        this.rule = rule;
        this.srcMainType = srcMainType;
        for (WriteBackRuleItem item : rule.getItems()) {
            items.put(item.getSourceField(), new WRuleItemCompiler(item, targetMainType, srcMainType));
        }
        this.excessExpr = compile(rule.getExcessCheckExpression());
        this.selectExpr = compile(rule.getExcessSelectExpression());
        this.closeExpr = StringUtils.isBlank(rule.getCloseStatusField()) ? null : compile(rule.getCloseCondition());
    }

    private GetFormulaValue compile(String formula) {
        return StringUtils.isBlank(formula) ? null : new GetFormulaValue(srcMainType, formula, FunctionManage.get());
    }

    public WriteBackRuleElement getRule() {
        return rule;
    }

    public BillEntityType getSrcMainType() {
        return srcMainType;
    }

    public Map<String, WRuleItemCompiler> getItems() {
        return items;
    }

    /**
     * 源行是否超额。writeValues 非空为"可超额一次"的复查：各字段减去本次写入量，按写入前的值判断
     */
    public boolean checkExcess(RowDataModel rowDataModel, Map<String, BigDecimal> writeValues) {
        ExcessCheckType type = rule.getExcessCheckType();
        if (type == ExcessCheckType.SelectByFormula) {
            type = isTrue(selectExpr, rowDataModel, Map.of()) ? rule.getExcessSelectTrue() : rule.getExcessSelectFalse();
        }
        if (type == null || type == ExcessCheckType.NoCheck || excessExpr == null) {
            return false;
        }
        return writeValues.isEmpty() || type == ExcessCheckType.CanExcessOneTime ? isTrue(excessExpr, rowDataModel, writeValues)
                : true;
    }

    // 源行的关闭状态值：条件成立为关闭值，否则为打开值；规则未设关闭状态时为 null
    public Object getCloseStatus(RowDataModel rowDataModel) {
        if (closeExpr == null) {
            return null;
        }
        return isTrue(closeExpr, rowDataModel, Map.of()) ? rule.getCloseValue() : rule.getOpenValue();
    }

    private static boolean isTrue(GetFormulaValue expr, RowDataModel rowDataModel, Map<String, BigDecimal> writeValues) {
        return expr != null && Boolean.TRUE.equals(expr.getValue(rowDataModel, new ReplaceVerValue() {
            @Override
            public Object replace(String var, Object value) {
                BigDecimal written = writeValues.get(var);
                if (written == null) {
                    return value;
                }
                return (value == null ? BigDecimal.ZERO : new BigDecimal(value.toString())).subtract(written);
            }
        }));
    }
}
