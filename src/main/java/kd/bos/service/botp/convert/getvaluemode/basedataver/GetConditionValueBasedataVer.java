/*
 * Evaluates a conversion condition like its parent, but can resolve each variable through a
 * caller-supplied reader used for base data versions. The setter installs a function that maps a
 * variable mode to a reader over a DynamicObject; getVarValues passes that reader to the context
 * lookup. Until the setter is called, lookups behave exactly as in the parent.
 */
package kd.bos.service.botp.convert.getvaluemode.basedataver;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.entity.formula.OutValue;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.getvaluemode.GetConditionValue;
import kd.bos.service.botp.convert.var.IVariableMode;

public class GetConditionValueBasedataVer extends GetConditionValue {
    /**
     * Stays null until the setter runs; while null, getVarValues defers to the parent class.
     */
    private Function<IVariableMode, Function<DynamicObject, Optional<Object>>> getValueFunctionForBasedataVersion;

    public GetConditionValueBasedataVer(SingleRuleContext ruleContext, String condition) {
        super(ruleContext, condition);
    }

    @Override
    protected Map<String, Object> getVarValues(CRExpressionContext expContext) {
        if(getValueFunctionForBasedataVersion == null){
            return super.getVarValues(expContext);
        }
        Map<String, Object> ctx = new HashMap();
        for (IVariableMode var : getVars()) {
            OutValue<Object> value = new OutValue<>();
            // The per-variable reader is built fresh for each variable and handed to tryGetValue;
            // trimming and the null entry for an unresolved name follow the parent's rules.
            if (expContext.tryGetValue(var.getVar(), value,getValueFunctionForBasedataVersion.apply(var))) {

                Object item = value.get();

                // trim
                boolean withoutTrim = ruleContext.getRule().getOptionPolicy().isWithoutTrim();
                if (!withoutTrim && item instanceof String) {
                    item = ((String) item).trim();
                }

                ctx.put(var.getVar(), item);
            } else {
                ctx.put(var.getVar(), null);
            }
        }
        return ctx;
    }

    public void setGetValueFunctionForBasedataVersion(Function<IVariableMode, Function<DynamicObject, Optional<Object>>> getValueFunctionForBasedataVersion) {
        this.getValueFunctionForBasedataVersion = getValueFunctionForBasedataVersion;
    }
}
