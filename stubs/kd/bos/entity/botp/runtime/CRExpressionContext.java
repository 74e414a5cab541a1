// Stand-in for the host platform's conversion-rule expression context: reads formula variables from the active source row.
package kd.bos.entity.botp.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.function.BatchFuncRunParam;

public class CRExpressionContext implements ExpressionContext {
    private final BillEntityType srcMainType;
    private final BillEntityType tgtMainType;
    private final ConvertRuleElement rule;
    private AbstractConvertServiceArgs convertServiceArgs;
    private OperateOption option;
    private Object localCache;
    private DynamicObject activeRow;
    private Map<String, DynamicProperty> fldProperties = new HashMap<>();
    private Map<BatchFuncRunParam, Object> batchRunResult = new HashMap<>();

    public CRExpressionContext(BillEntityType srcMainType, BillEntityType tgtMainType, ConvertRuleElement rule) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
        this.rule = rule;
    }

    public void setConvertServiceArgs(AbstractConvertServiceArgs convertServiceArgs) { this.convertServiceArgs = convertServiceArgs; }
    public void setOption(OperateOption option) { this.option = option; }
    public void setLocalCache(Object localCache) { this.localCache = localCache; }
    public void setActiveRow(DynamicObject activeRow) { this.activeRow = activeRow; }
    public void setFldProperties(Map<String, DynamicProperty> fldProperties) { this.fldProperties = fldProperties == null ? new HashMap<>() : fldProperties; }
    public void setBatchRunResult(Map<BatchFuncRunParam, Object> batchRunResult) { this.batchRunResult = batchRunResult == null ? new HashMap<>() : batchRunResult; }

    @Override
    public boolean tryGetValue(String var, OutValue<Object> out) {
        DynamicProperty prop = fldProperties.get(var);
        if (prop == null) {
            return false;
        }
        out.set(activeRow == null ? null : prop.getValue(activeRow));
        return true;
    }

    public boolean tryGetValue(String var, OutValue<Object> out, Function<DynamicObject, Optional<Object>> getter) {
        if (getter != null) {
            Optional<Object> value = getter.apply(activeRow);
            if (value != null && value.isPresent()) {
                out.set(value.get());
                return true;
            }
        }
        return tryGetValue(var, out);
    }
}
