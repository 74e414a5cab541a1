// Stand-in for the host platform's conversion-rule expression context: reads formula variables from the active source row.
package kd.bos.entity.botp.runtime;

import java.util.*;
import java.util.function.Function;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.formula.*;
import kd.bos.entity.function.BatchFuncRunParam;

public class CRExpressionContext implements ExpressionContext {
    private DynamicObject activeRow;
    private Map<String, DynamicProperty> fldProperties = new HashMap<>();

    public CRExpressionContext(BillEntityType srcMainType, BillEntityType tgtMainType, ConvertRuleElement rule) {}

    public void setConvertServiceArgs(AbstractConvertServiceArgs convertServiceArgs) {}
    public void setOption(OperateOption option) {}
    public void setLocalCache(Object localCache) {}
    public void setBatchRunResult(Map<BatchFuncRunParam, Object> batchRunResult) {}
    public void setActiveRow(DynamicObject activeRow) { this.activeRow = activeRow; }
    public void setFldProperties(Map<String, DynamicProperty> fldProperties) { this.fldProperties = fldProperties; }

    @Override
    public boolean tryGetValue(String var, OutValue<Object> out) {
        DynamicProperty prop = fldProperties.get(var);
        if (prop != null) out.set(activeRow == null ? null : prop.getValue(activeRow));
        return prop != null;
    }

    public boolean tryGetValue(String var, OutValue<Object> out, Function<DynamicObject, Optional<Object>> getter) {
        Optional<Object> value = getter == null ? null : getter.apply(activeRow);
        if (value == null || value.isEmpty()) return tryGetValue(var, out);
        out.set(value.get());
        return true;
    }
}
