package kd.bos.service.botp.track.getvaluemode;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.BatchFuncRunParam;

/**
 * 反写公式的变量上下文：从当前行（及其上级）取字段值，如 qty、material.number
 */
public class WBExpressionContext implements ExpressionContext {

    private RowDataModel rowDataModel;
    private ReplaceVerValue replaceFunc = new ReplaceVerValue() {
    };
    private Map<BatchFuncRunParam, Object> batchRunResult = new HashMap<>();

    public void setRowDataModel(RowDataModel rowDataModel) {
        this.rowDataModel = rowDataModel;
    }

    public void setReplaceFunc(ReplaceVerValue replaceFunc) {
        this.replaceFunc = replaceFunc;
    }

    /**
     * 批量函数的预执行结果，供函数实例取用
     */
    public Map<BatchFuncRunParam, Object> getBatchRunResult() {
        return batchRunResult;
    }

    public void setBatchRunResult(Map<BatchFuncRunParam, Object> batchRunResult) {
        this.batchRunResult = batchRunResult;
    }

    @Override
    public boolean tryGetValue(String key, OutValue<Object> value) {
        String[] keyItems = StringUtils.split(key, ".");
        if (rowDataModel == null || !rowDataModel.containsField(keyItems[0])) {
            return false;
        }
        Object item = rowDataModel.getValue(keyItems[0]);
        for (int i = 1; i < keyItems.length; i++) {
            item = item instanceof DynamicObject ? ((DynamicObject) item).get(keyItems[i]) : null;
        }
        value.set(replaceFunc.replace(key, item));
        return true;
    }
}
