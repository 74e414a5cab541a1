/*
 * Resolves formula variables from the row currently bound to a RowDataModel. It follows dotted
 * keys through referenced DynamicObjects and passes each result through the replace hook before
 * handing it to the expression. The row model and replace hook must be set before evaluation.
 */
package kd.bos.service.botp.track.getvaluemode;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.BatchFuncRunParam;

/** 从当前行（及其上级）取公式变量值，如 qty、material.number */
public class WBExpressionContext implements ExpressionContext {

    private RowDataModel rowDataModel;
    private ReplaceVerValue replaceFunc;
    private Map<BatchFuncRunParam, Object> batchRunResult;

    public void setRowDataModel(RowDataModel rowDataModel) {
        this.rowDataModel = rowDataModel;
    }

    public void setReplaceFunc(ReplaceVerValue replaceFunc) {
        this.replaceFunc = replaceFunc;
    }

    public void setBatchRunResult(Map<BatchFuncRunParam, Object> batchRunResult) {
        this.batchRunResult = batchRunResult;
    }

    @Override
    public boolean tryGetValue(String key, OutValue<Object> value) {
        // Only the first segment has to be a field of the model. Any later segment reached through
        // an empty or non-object value yields null, not false. For example, material.number with
        // no material returns true with the value null.
        String[] keyItems = StringUtils.split(key, ".");
        if (!rowDataModel.containsField(keyItems[0])) {
            return false;
        }
        Object item = rowDataModel.getValue(keyItems[0]);
        for (int i = 1; i < keyItems.length; i++) {
            item = item instanceof DynamicObject ? ((DynamicObject) item).get(keyItems[i]) : null;
        }
        // The full dotted key, not just its first segment, is passed to the replace hook, so
        // replacements must be keyed the same way.
        value.set(replaceFunc.replace(key, item));
        return true;
    }
}
