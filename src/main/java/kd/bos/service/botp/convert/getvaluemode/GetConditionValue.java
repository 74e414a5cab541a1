/*
 * Evaluates a formula as its parent does and reduces the result to a Boolean on both paths, row
 * objects and dataset rows.
 */
package kd.bos.service.botp.convert.getvaluemode;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.SingleRuleContext;

// 条件取值：按公式计算条件，结果转为布尔值，空值视为不成立
public class GetConditionValue extends GetFormulaValue {

    public GetConditionValue(SingleRuleContext ruleContext, String condition) {
        super(ruleContext, condition);
    }

    @Override
    public Object getValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        return toBoolean(super.getValue(fldProperties, sourceRow));
    }

    @Override
    public Object getValue(Map<String, String> fldAlias, Row row) {
        return toBoolean(super.getValue(fldAlias, row));
    }

    /**
     * Null gives false and a Boolean passes through; a number is true unless zero, so 0.00 gives
     * false and -1 gives true; other values are true only for the trimmed text "true" in any case,
     * so " TRUE " gives true and the text "1" gives false.
     */
    private static Boolean toBoolean(Object value) {
        if (value == null) {
            return Boolean.FALSE;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).signum() != 0;
        }
        return Boolean.valueOf(value.toString().trim());
    }
}
