/*
 * Evaluates a conversion-rule formula for one target field. The constructor builds an expression
 * context from the rule context, then compiles the formula into a parsed expression, a list of
 * variable modes and a set of user function names. The DynamicObject getValue path runs any
 * collected batch function calls once, resolves every variable through the context, creates
 * function instances and hands all of it to the formula engine. batchPreCall has to run on rows
 * before that path for any batch result to exist. The Row path reads variables directly through
 * field aliases and passes no user functions.
 */
package kd.bos.service.botp.convert.getvaluemode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.BatchFuncParser;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.UDFunctionVisitor;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;
import kd.bos.service.botp.convert.var.UnknowVariable;

public class GetFormulaValue extends AbstractGetValueMode {
    private static Log log = LogFactory.getLog(GetFormulaValue.class);
    protected String formula;
    protected SingleRuleContext ruleContext;
    protected FunctionManage funcLib;
    protected kd.bos.entity.botp.runtime.CRExpressionContext expContext;
    /**
     * One variable mode per name extracted from the formula; each compileFormula call appends to
     * this list, and to funcs, rather than clearing them.
     */
    protected List<IVariableMode> vars = new ArrayList<>();
    protected Set<String> funcs = new HashSet<>();
    protected Expr expr;
    //批量函数运行参数
    protected Set<BatchFuncRunParam> batchFuncRunParams = new HashSet<>(8);
    /**
     * Set once a batch call has run or thrown, so later rows reuse the stored result instead of
     * calling again.
     */
    protected boolean isFunBatchCall;

    public GetFormulaValue(SingleRuleContext ruleContext, String formula) {
        this.ruleContext = ruleContext;
        funcLib = ruleContext.getFuncLib();
        // The context also receives the convert arguments, option and the rule's local expression
        // cache, so functions created later can see them.
        expContext = new kd.bos.entity.botp.runtime.CRExpressionContext(ruleContext.getContext().getSourceMainType(), ruleContext.getContext().getTargetMainType(), ruleContext.getRule());
        expContext.setConvertServiceArgs(ruleContext.getContext().getInputArgs());
        expContext.setOption(ruleContext.getContext().getOption());
        expContext.setLocalCache(ruleContext.getExpLocalCache());
        // Must come after ruleContext is assigned, because compileFormula reads the source main
        // type from it.
        compileFormula(formula);

    }

    public void setFormula(String formula) {
        compileFormula(formula);
    }


    public String getFormula() {
        return formula;
    }

    @Override
    public List<IVariableMode> getVars() {
        return vars;
    }

    public Set<String> getFuncs() {
        return funcs;
    }

    @Override
    public Object getValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {

        // The active row and field properties are set before any lookup because tryGetValue and
        // the function instances both work from this shared context.
        expContext.setActiveRow(sourceRow);
        expContext.setFldProperties(fldProperties);
        funBatchCall();
        Map<String, Object> ctx = getVarValues(expContext);

        BOSUDFunction[] funcInstances = createUDFunctions(expContext);

        // 多基础资料保存为Set< Object >
        ruleContext.getMulbasedataParaManager().getCollection(ctx, vars, sourceRow.get("id"), expr);

        return FormulaEngine.execExcelFormula(expr, ctx, funcInstances);
    }

    private void funBatchCall() {
        try {
            if (isFunBatchCall) {
                return;
            }
            // If no batch parameters were collected the flag stays false, so this check repeats on
            // each row until parameters exist.
            BatchFuncParser batchFuncParser = new BatchFuncParser();
            if (batchFuncRunParams != null && batchFuncRunParams.size() > 0) {
                Map<BatchFuncRunParam, Object> batchCallResult = batchFuncParser.batchCall(batchFuncRunParams, expContext, funcLib);
                expContext.setBatchRunResult(batchCallResult);
                isFunBatchCall = true;
            }
        } catch (Exception e) {
            // On failure the flag is still set, so the failing batch call is not retried for later
            // rows and no batch result is stored.
            log.error(e);
            isFunBatchCall = true;
        }
    }

    @Override
    public boolean batchPreCall(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        // The formula is parsed again here so the parser can find the function calls that can be
        // batched for this row.
        expContext.setActiveRow(sourceRow);
        expContext.setFldProperties(fldProperties);

        BatchFuncParser batchFuncParser = new BatchFuncParser();
        BOSExpression expression = new BOSExpression(formula);
        Set<BatchFuncRunParam> batchFuncRunParamsSet = batchFuncParser.preCall(expression, expContext, funcLib);
        if (batchFuncRunParamsSet == null || batchFuncRunParamsSet.size() == 0) {
            return false;
        }
        // Parameters from every row accumulate in one set, so equal parameters from different rows
        // are kept once.
        batchFuncRunParams.addAll(batchFuncRunParamsSet);
        return true;
    }

    @Override
    public Object getValue(Map<String, String> fldAlias, Row row) {
        Map<String, Object> ctx = getVarValues(fldAlias, row);

        // An empty array is passed, so on this path the formula runs without user functions.
        return FormulaEngine.execExcelFormula(expr, ctx, new BOSUDFunction[0]);
    }

    protected Object getSingleFieldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, IVariableMode var) {
        return var.getValue(fldProperties, sourceRow);
    }

    protected Object getSingleFieldValue(Map<String, String> fldAlias, Row row, IVariableMode var) {
        return var.getValue(fldAlias, row);
    }

    protected void compileFormula(String formula) {
        this.formula = formula;
        String[] varStrings = new String[0];
        try {
            // Variables are extracted before parsing; if either step throws, vars is left
            // unchanged for this formula.
            varStrings = FormulaEngine.extractVariables(this.formula);
            expr = FormulaEngine.parseFormula(this.formula);
            UDFunctionVisitor funVisitor = new UDFunctionVisitor();
            expr.accept(funVisitor);
            funcs.addAll(funVisitor.getFuncNames());
        }catch (Throwable exp) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format(ResManager.loadKDString("%1$s 表达式解析出错：%2$s", "GetFormulaValue_0",
                    "bos-mservice-botp", new Object[0]), this.formula, exp.getMessage()));
            throw new KDBizException(exp, BosErrorCode.expressionParseFailed, new Object[]{sb.toString()});
        }
        BillEntityType mainEntityType = ruleContext.getContext().getSourceMainType();
        for (String varString : varStrings) {
            // A dotted name such as "customer.name" splits into ["customer", "name"]; only the
            // first item is looked up on the source entity.
            String[] keyItems = StringUtils.split(varString, ".");
            IVariableMode var = buildVarMode(mainEntityType, varString, keyItems);

            vars.add(var);
        }
    }

    protected IVariableMode buildVarMode(BillEntityType mainEntityType, String varString, String[] keyItems) {
        IVariableMode var = null;
        // findProperty is tried first, then the raw property map by the same key; a name found in
        // neither becomes an UnknowVariable rather than an error.
        IDataEntityProperty property = mainEntityType.findProperty(keyItems[0]);
        if (property == null && mainEntityType.getProperties().containsKey(keyItems[0]))
            property = mainEntityType.getProperties().get(keyItems[0]);
        if (property != null)
            var = new SourceFieldVariable(varString, keyItems, property);
        else {
            var = new UnknowVariable(varString, keyItems);
        }
        return var;
    }


    protected Map<String, Object> getVarValues(kd.bos.entity.botp.runtime.CRExpressionContext expContext) {
        Map<String, Object> ctx = new HashMap();
        // Every variable gets a key in the result, null when the context cannot resolve it, so the
        // engine always finds each name.
        for (IVariableMode var : getVars()) {
            OutValue<Object> value = new OutValue<>();
            if (expContext.tryGetValue(var.getVar(), value)) {

                Object item = value.get();

                //trim
                boolean withoutTrim = ruleContext.getRule().getOptionPolicy().isWithoutTrim();
                // Unless the rule sets withoutTrim, string values are trimmed, e.g. " A01 "
                // becomes "A01"; other types pass unchanged.
                if (!withoutTrim && item instanceof String) {
                    item = ((String)item).trim();
                }

                ctx.put(var.getVar(), item);
            } else {
                ctx.put(var.getVar(), null);
            }
        }
        return ctx;
    }

    protected Map<String, Object> getVarValues(Map<String, String> fldAlias, Row row) {
        Map<String, Object> ctx = new HashMap<>(getVars().size());
        for (IVariableMode var : getVars()) {
            Object varValue = var.getValue(fldAlias, row);
            ctx.put(var.getVar(), varValue);
        }
        return ctx;
    }

    private BOSUDFunction[] createUDFunctions(kd.bos.entity.botp.runtime.CRExpressionContext expContext) {
        // Returns null, not an empty array, when the formula calls no user functions.
        if (getFuncs().isEmpty()) {
            return null;
        }
        List<BOSUDFunction> instances  = new ArrayList<>();
        for (String funcName: getFuncs()) {
            // Names not registered in funcLib are skipped silently; each registered one gets a new
            // instance bound to the current context.
            if (funcLib.getFuncMap().containsKey(funcName)) {
                BOSUDFunction instance = funcLib.getFuncMap().get(funcName).getInstance(expContext);
                instances.add(instance);
            }
        }
        return instances.toArray(new BOSUDFunction[0]);
    }

}
