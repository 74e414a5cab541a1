/*
 * Compiles a formula once, when the object is built, into an expression tree, a list of field
 * variables resolved against the main bill type, and the set of user-function names it calls, then
 * evaluates it one row at a time. All calls share one expression context, which holds the current
 * row, the replace callback and any batched function results. Callers may first run batchPreCall
 * on rows to collect batchable function calls. The first getValue that finds collected calls runs
 * them once and stores the results, so calls collected after that are never run. Each getValue
 * then gathers the variable values and function instances and passes them to the formula engine.
 */
package kd.bos.service.botp.track.getvaluemode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.formula.RowDataModel;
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

public class GetFormulaValue implements IGetValueMode {

	private static Log log=LogFactory.getLog(GetFormulaValue.class);
	protected BillEntityType mainType;

	protected String formula;

	protected Expr expr;
	/**
	 * One entry per variable extracted from the formula, in extraction order, filled during
	 * compilation.
	 */
	protected  List<FieldVariable> vars = new ArrayList<>();
	protected FunctionManage funcLib;
	protected Set<String> funcs = new HashSet<>();
	protected WBExpressionContext expContext;
	/**
	 * Set once batch results are stored or the batch call has failed; it stays false while no
	 * calls are collected, so a later getValue can still run the batch.
	 */
	protected boolean isFunBatchCall;
	/**
	 * When true, string variable values reach the formula with their surrounding whitespace
	 * intact.
	 */
	protected boolean withoutTrim = false;
	/**
	 * Accumulates across batchPreCall calls; being a set, equal parameters from different rows are
	 * kept once.
	 */
	protected Set<BatchFuncRunParam> batchFuncRunParams = new HashSet<>(8);

	public GetFormulaValue(BillEntityType mainType, String formula, FunctionManage funcLib) {
		this.mainType = mainType;
		this.formula = formula;
		this.funcLib = funcLib;
		this.expContext = new WBExpressionContext();
		compileFormula();
	}

	public GetFormulaValue(BillEntityType mainType, String formula, FunctionManage funcLib, boolean withoutTrim) {
		this.mainType = mainType;
		this.formula = formula;
		this.funcLib = funcLib;
		this.expContext = new WBExpressionContext();
		this.withoutTrim = withoutTrim;
		compileFormula();
	}

	public String getFormula() {
		return formula;
	}

	@Override
	public List<FieldVariable> getVars() {
		return vars;
	}

	public Set<String> getFuncs() {
		return funcs;
	}

	@Override
	public Object getValue(RowDataModel rowDataModel) {
		// An empty anonymous ReplaceVerValue, so only its inherited behaviour applies.
		return getValue(rowDataModel, new ReplaceVerValue() {
		});
	}

	@Override
	public boolean batchPreCall(RowDataModel rowDataModel) {
		return batchPreCall(rowDataModel, new ReplaceVerValue() {

		});
	}

	@Override
	public Object getValue(RowDataModel rowDataModel, ReplaceVerValue replaceFunc) {
		expContext.setRowDataModel(rowDataModel);
		expContext.setReplaceFunc(replaceFunc);
		// Runs before the function instances are created, so the batch results are already on the
		// context those instances receive.
		funBatchCall();
		Map<String, Object> ctx = getVarValues(this.expContext);// 收集变量值
		BOSUDFunction[] funcInstances = createUDFunctions(expContext);// 收集函数
		return FormulaEngine.execExcelFormula(expr, ctx, funcInstances);
	}

	private void funBatchCall(){
		if (isFunBatchCall){
			return;
		}
		try {
			BatchFuncParser batchFuncParser = new BatchFuncParser();
			// With nothing collected, no result is stored and the flag stays false.
			if (batchFuncRunParams != null && batchFuncRunParams.size() > 0) {
				Map<BatchFuncRunParam, Object> batchCallResult = batchFuncParser.batchCall(batchFuncRunParams, expContext, funcLib);
				expContext.setBatchRunResult(batchCallResult);
				isFunBatchCall = true;
			}
		}catch (Exception e){
			log.error(e);
			isFunBatchCall = true;
		}
	}

	@Override
	public boolean batchPreCall(RowDataModel rowDataModel, ReplaceVerValue replaceFunc) {
		expContext.setRowDataModel(rowDataModel);
		expContext.setReplaceFunc(replaceFunc);
		BatchFuncParser batchFuncParser = new BatchFuncParser();
		// Parses the formula text again rather than reusing the compiled tree.
		BOSExpression expression = new BOSExpression(this.formula);
		Set<BatchFuncRunParam> batchFuncRunParamsSet = batchFuncParser.preCall(expression, expContext, funcLib);
		if (batchFuncRunParamsSet != null && batchFuncRunParamsSet.size() != 0){
			batchFuncRunParams.addAll(batchFuncRunParamsSet);
			return true;
		}
		return false;
	}

	/**
	 * Called from both constructors and final, so subclasses cannot change it. A parse failure
	 * becomes a KDBizException carrying the formula text and the cause's message, and variables
	 * are mapped only after the parse succeeds.
	 */
	protected final void compileFormula() {
		// 表达式解析
		String[] varStrings = new String[0];
		try {
			varStrings = FormulaEngine.extractVariables(formula);// 解析变量列表
			expr = FormulaEngine.parseFormula(formula);// 解析成公式表达式树

			UDFunctionVisitor funVisitor = new UDFunctionVisitor();// 获取函数表

			expr.accept(funVisitor);
			funcs.addAll(funVisitor.getFuncNames());// 收集函数
		} catch (Throwable exp) {
			 StringBuilder sb = new StringBuilder();
			    sb.append(String.format(ResManager.loadKDString("%1$s 表达式解析出错：%2$s", "GetFormulaValue_0", "bos-mservice-botp", new Object[0]), this.formula, exp.getMessage()));
			    throw new KDBizException(exp, BosErrorCode.expressionParseFailed, new Object[] { sb.toString() });
		}

		// 各变量包括的字段
		for (String varString : varStrings) {
			// For example "a.b" gives ["a", "b"], and only the first item is used to find the
			// property.
			String[] keyItems = StringUtils.split(varString, ".");
			FieldVariable var = buildVarMode(varString, keyItems);
			vars.add(var);
		}
	}

	protected FieldVariable buildVarMode(String varString, String[] keyItems) {
		FieldVariable var = null;
		// Falls back to the property map by key when findProperty returns nothing, and an unknown
		// field throws with the bill's display name.
		IDataEntityProperty property = mainType.findProperty(keyItems[0]);
		if (property == null && mainType.getProperties().containsKey(keyItems[0])) { // 支持编码查找
			property = mainType.getProperties().get(keyItems[0]);
		}

		if (property != null) {
			var = new FieldVariable(varString, keyItems, property);
		} else
			throw new KDBizException(String.format(ResManager.loadKDString("在单据(%1$s)上找不到字段(%2$s)", "GetFormulaValue_1",
					"bos-mservice-botp", new Object[0]),
							mainType.getDisplayName().toString(), varString));

		return var;
	}

	protected Map<String, Object> getVarValues(WBExpressionContext expContext) {
		Map<String, Object> ctx = new HashMap<>();

		for (FieldVariable var : getVars()) {
			OutValue<Object> value = new OutValue<>();
			// An unresolved variable is still put in with null, so every variable the formula uses
			// has an entry.
			if (!expContext.tryGetValue(var.getVar(), value)) {
				ctx.put(var.getVar(), null);
			} else {
				Object item = value.get();
				if (item instanceof String){
					if (!withoutTrim) {
						item = ((String)item).trim(); // 防止因为多了一个空格，而没有通过公式中判断条件
					}
				} else if (item instanceof OrmLocaleValue){
					item = ((OrmLocaleValue)item).getDefaultItem();
				}
				ctx.put(var.getVar(), item);
			}
		}

		return ctx;
	}

	private BOSUDFunction[] createUDFunctions(WBExpressionContext expContext) {
		// Returns null instead of an empty array when the formula calls no functions.
		if (getFuncs().isEmpty()) {
			return null;
		} else {
			List<BOSUDFunction> instances = new ArrayList<>();
			for (String funcName : getFuncs()) {
				// Names absent from the function library are skipped here and left to the formula
				// engine.
				if (funcLib.getFuncMap().containsKey(funcName)) {
					BOSUDFunction instance = funcLib.getFuncMap().get(funcName).getInstance(expContext);
					instances.add(instance);
				}
			}
			return instances.toArray(new BOSUDFunction[instances.size()]);
		}
	}

}
