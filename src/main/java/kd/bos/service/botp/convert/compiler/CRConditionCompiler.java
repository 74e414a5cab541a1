/*
 * Compiles a conversion-rule condition (grid filter rows, a formula expression and a custom filter
 * expression) into three boolean evaluators that are ANDed per source row, given either as a
 * DynamicObject or as a Row. compile must run before executeCondition or buildFailMessage, since
 * it sets the evaluators, the description, the joined expression and the variable list.
 * compileSubCondition breaks the same condition into separately compiled child compilers.
 * buildFailMessage can then name the first failing piece instead of the whole expression. Grid
 * rows are split along brackets, and only groups that are joined entirely by and are split apart.
 */
package kd.bos.service.botp.convert.compiler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.LogicOperate;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.getvaluemode.GetConstValue;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.getvaluemode.basedataver.GetConditionValueBasedataVer;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;
import kd.bos.servicehelper.user.UserService;

public class CRConditionCompiler {
	private CRCondition crCondition;
	/**
	 * Holds the QFilter built from the grid rows; compile replaces the contents with that single
	 * filter, and evaluation here does not read it.
	 */
	private List<QFilter> gridQFilters;
	/**
	 * Evaluates the grid filter script, or is a constant TRUE when there are no grid rows or the
	 * script is blank.
	 */
	private IGetValueMode gridFilterExecuter;
	private IGetValueMode expressionExecuter;

	/**
	 * Custom query filters; this class only checks whether the list is empty and passes it on to
	 * the custom child compiler.
	 */
	private List<QFilter> custQFilters;
	private String custFilterExpression;
	private IGetValueMode custExpressionExecuter;

	private String custFilterDesc;// 条件不符合时优先提示的描述

	/**
	 * Child compilers in creation order (grid groups, then expression, then custom);
	 * buildFailMessage reports the first one that fails.
	 */
	private List<CRConditionCompiler> subCondCompilers;

	private String description;
	private String fullExpression;
	/**
	 * Variables collected from the three evaluators at the end of compile; getDependEntityType
	 * reads them.
	 */
	private List<IVariableMode> vars;

	public CRConditionCompiler(CRCondition crCondition) {
		this.gridQFilters = new ArrayList<>();
		this.custQFilters = new ArrayList<>();
		this.subCondCompilers = new ArrayList<>();
		this.vars = new ArrayList<>();
		this.crCondition = crCondition;
	}

	/**
	 * Builds a compiler with no CRCondition, used for the custom-filter child; the caller's filter
	 * list is copied into a new list.
	 */
	public CRConditionCompiler(List<QFilter> custQFilters, String custFilterExpression, String custFilterDesc) {
		this.gridQFilters = new ArrayList<>();
		this.custQFilters = new ArrayList<>();
		this.subCondCompilers = new ArrayList<>();
		this.vars = new ArrayList<>();
		if (custQFilters != null) {
			this.custQFilters.addAll(custQFilters);
		}
		this.custFilterExpression = custFilterExpression;
		this.custFilterDesc = custFilterDesc;
	}

	public CRConditionCompiler(CRCondition crCondition, List<QFilter> custQFilters, String custFilterExpression,
			String custFilterDesc) {
		this.gridQFilters = new ArrayList<>();
		this.custQFilters = new ArrayList<>();
		this.subCondCompilers = new ArrayList<>();
		this.vars = new ArrayList<>();
		this.crCondition = crCondition;
		if (custQFilters != null) {
			this.custQFilters.addAll(custQFilters);
		}
		this.custFilterExpression = custFilterExpression;
		this.custFilterDesc = custFilterDesc;
	}

	public CRCondition getCRCondition() {
		return this.crCondition;
	}

	public String getDescription() {
		return this.description;
	}

	public String getFullExpression() {
		return this.fullExpression;
	}

	public List<QFilter> getGridQFilters() {
		return this.gridQFilters;
	}

	public IGetValueMode getGridFilterExecuter() {
		return this.gridFilterExecuter;
	}

	public IGetValueMode getExpressionExecuter() {
		return this.expressionExecuter;
	}

	public List<QFilter> getCustQFilters() {
		return this.custQFilters;
	}

	public String getCustFilterDesc() {
		return this.custFilterDesc;
	}

	public void setCustFilterDesc(String custFilterDesc) {
		this.custFilterDesc = custFilterDesc;
	}

	public String getCustFilterExpression() {
		return this.custFilterExpression;
	}

	public IGetValueMode getCustExpressionExecuter() {
		return custExpressionExecuter;
	}

	public List<CRConditionCompiler> getSubCondCompilers() {
		return this.subCondCompilers;
	}

	public List<IVariableMode> getVars() {
		return this.vars;
	}

	/**
	 * Picks the entity level a row must come from to evaluate this condition. A source-field
	 * variable on a sub-entry always replaces the current type. An entry-level field replaces it
	 * only while it is still the bill type. For example, vars [header field, entry field E] give
	 * E's type. With no vars, the source main type is returned. Call it after compile has filled
	 * vars.
	 */
	public EntityType getDependEntityType(SingleRuleContext ruleContext) {
		Object sourceMainType = ruleContext.getContext().getSourceMainType();
		for (IVariableMode var : this.vars) {
			if (var instanceof SourceFieldVariable) {
				IDataEntityType fldParentType = ((SourceFieldVariable) var).getSourceField().getParent();
				if (fldParentType instanceof SubEntryType) {
					sourceMainType = fldParentType;
				} else {
					if (fldParentType instanceof EntryType) {
						if (sourceMainType instanceof BillEntityType) {
							sourceMainType = fldParentType;
						}
					}
				}
			}
		}
		return (EntityType) sourceMainType;
	}

	public void compile(SingleRuleContext ruleContext) {
		String gridFilterString;
		String gridFilterDesc = null;
		List<String> exps = new ArrayList<>();
		// With no condition, both the grid and the expression parts pass every row; the custom
		// expression below still applies.
		if (this.crCondition == null) {
			this.gridFilterExecuter = new GetConstValue(Boolean.TRUE);
			this.expressionExecuter = new GetConstValue(Boolean.TRUE);
		} else {
			FilterCondition filterCondition = this.crCondition.getFilterCondition();
			if ((filterCondition == null) || (CollectionUtils.isEmpty(filterCondition.getFilterRow()))) {
				this.gridFilterExecuter = new GetConstValue(Boolean.TRUE);
			} else {
				// Filter fields are resolved against the source main entity; time and user
				// services are set so date and current-user values can be resolved.
				FilterBuilder filterBuilder = new FilterBuilder(ruleContext.getContext().getSourceMainType(),
						filterCondition);
				TimeService timeService = new TimeService();
				filterBuilder.setTimeService(timeService);
				UserService userService = new UserService();
				filterBuilder.setUserService(userService);
				filterBuilder.buildFilter(false);
				this.gridQFilters.clear();
				this.gridQFilters.add(filterBuilder.getQFilter());
				// Index 0 of the result is the executable script and index 1 is its readable
				// description, which is kept as the fallback description.
				String[] filterScripts = filterBuilder.buildFilterScript();
				gridFilterString = filterScripts[0];
				if (StringUtils.isNotBlank(gridFilterString)) {
					this.gridFilterExecuter = new GetConditionValueBasedataVer(ruleContext, gridFilterString);
					exps.add(gridFilterString);
				} else {
					this.gridFilterExecuter = new GetConstValue(Boolean.TRUE);
				}
				gridFilterDesc = filterScripts[1];
			}
			if (StringUtils.isBlank(this.crCondition.getExpression())) {
				this.expressionExecuter = new GetConstValue(Boolean.TRUE);
			} else {
				this.expressionExecuter = new GetConditionValueBasedataVer(ruleContext, this.crCondition.getExpression());
				exps.add(this.crCondition.getExpression());
			}
		}

		// The custom expression is compiled whether or not a CRCondition exists.
		if (StringUtils.isNotBlank(this.custFilterExpression)) {
			this.custExpressionExecuter = new GetConditionValueBasedataVer(ruleContext, this.custFilterExpression);
			exps.add(this.custFilterExpression);
		} else {
			this.custExpressionExecuter = new GetConstValue(Boolean.TRUE);
		}
		// Uses the condition's own description when it is non-blank, otherwise the grid filter
		// description, which stays null when there were no grid rows.
		if ((this.crCondition == null)
				|| (StringUtils.isBlank(this.crCondition.getDescription().toString()))) {
			this.description = gridFilterDesc;
		} else {
			this.description = this.crCondition.getDescription().toString();
		}

		// Joins only the non-blank parts; for example, grid script "a > 1" and expression "b = 2"
		// give "a > 1 and b = 2". With no parts the result is empty.
		this.fullExpression = StringUtils.join(exps.toArray(), " and ");
		this.vars.addAll(this.gridFilterExecuter.getVars());
		this.vars.addAll(this.expressionExecuter.getVars());
		this.vars.addAll(this.custExpressionExecuter.getVars());
	}

	public void compileSubCondition(SingleRuleContext ruleContext) {
		// A compiler with no condition and no custom QFilters gets no children, even if it has a
		// custom expression.
		if ((this.crCondition == null) && (this.custQFilters.size() == 0)) {
			return;
		}

		if ((this.crCondition != null) && (this.crCondition.getFilterCondition() != null)
				&& (!(this.crCondition.getFilterCondition().getFilterRow().isEmpty()))) {
			// A JSON round trip gives a deep copy, because splitFilterRows edits the bracket
			// strings of the rows it receives; the stored condition stays unchanged.
			String str = SerializationUtils.toJsonString(this.crCondition.getFilterCondition());
			FilterCondition copyFilter = SerializationUtils.fromJsonString(str,
					FilterCondition.class);
			// Each bracket group becomes a child holding only filter rows, so that group alone can
			// be tested for failure.
			List<List<SimpleFilterRow>> rowGroups = splitFilterRows(copyFilter.getFilterRow());
			for (List<SimpleFilterRow> rows : rowGroups) {
				FilterCondition filterCondition = new FilterCondition();
				filterCondition.setFilterRow(rows);
				CRCondition subCondition = new CRCondition();
				subCondition.setFilterCondition(filterCondition);
				CRConditionCompiler subCondCompiler = new CRConditionCompiler(subCondition);
				subCondCompiler.compile(ruleContext);

				this.subCondCompilers.add(subCondCompiler);
			}
		}

		// The expression child also carries the description, so it can fall back to it when
		// reporting.
		if ((this.crCondition != null) && (StringUtils.isNotBlank(this.crCondition.getExpression()))) {
			CRCondition subCondition = new CRCondition();
			subCondition.setExpression(this.crCondition.getExpression());
			subCondition.setDescription(this.crCondition.getDescription());
			CRConditionCompiler subCondCompiler = new CRConditionCompiler(subCondition);
			subCondCompiler.compile(ruleContext);

			this.subCondCompilers.add(subCondCompiler);
		}

		// The custom child gets the custom filters, expression and description; its custFilterDesc
		// is preferred in fail messages.
		if ((!(this.custQFilters.isEmpty())) || (StringUtils.isNotBlank(this.custFilterExpression))) {
			CRConditionCompiler subCondCompiler = new CRConditionCompiler(this.custQFilters, this.custFilterExpression,
					this.custFilterDesc);
			subCondCompiler.compile(ruleContext);

			this.subCondCompilers.add(subCondCompiler);
		}
	}

	/**
	 * Evaluates grid, expression and custom parts in that order with short-circuit and; each
	 * evaluator must return a Boolean.
	 */
	public boolean executeCondition(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
		return (((Boolean) this.gridFilterExecuter.getValue(fldProperties, sourceRow))
				&& ((Boolean) this.expressionExecuter.getValue(fldProperties, sourceRow))
				&& ((Boolean) this.custExpressionExecuter.getValue(fldProperties, sourceRow)));
	}

	public boolean executeCondition(Map<String, String> fldAlias, Row row) {
		return (((Boolean) this.gridFilterExecuter.getValue(fldAlias, row))
				&& ((Boolean) this.expressionExecuter.getValue(fldAlias, row))
				&& ((Boolean) this.custExpressionExecuter.getValue(fldAlias, row)));
	}

	/**
	 * Finds the first failing child. Unless outFormula is set, the message uses that child's
	 * custom description, else this compiler's description when the condition has one, else the
	 * child's description. If the message is still blank, or outFormula is true, it shows the
	 * child's joined expression. If no child fails, the whole condition is tested. The result is
	 * null when the row passes.
	 */
	public String buildFailMessage(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow,
			boolean outFormula) {
		String failMessage = null;
		CRConditionCompiler subCondition = null;
		for (CRConditionCompiler condition : getSubCondCompilers()) {
			if (!(condition.executeCondition(fldProperties, sourceRow))) {
				subCondition = condition;
				break;
			}
		}

		if (subCondition != null) {
			if (!(outFormula)) {
				if (StringUtils.isNotBlank(subCondition.getCustFilterDesc())) {
					failMessage = String.format(getMultiLMismatchCondition(), subCondition.getCustFilterDesc());
				} else if (this.crCondition != null && this.crCondition.getDescription() != null &&
						StringUtils.isNotBlank(this.crCondition.getDescription().toString())) {
					failMessage = String
							.format(getMultiLMismatchCondition(), getDescription());
				} else {
					failMessage = String.format(getMultiLMismatchCondition(),
						subCondition.getDescription());
				}
			}
			if (StringUtils.isBlank(failMessage)) {
				failMessage = String.format(getMultiLMismatchCondition(),
						subCondition.getFullExpression());
			}
		}

		// Also covers compilers whose children were never built.
		if ((failMessage == null) && (!executeCondition(fldProperties, sourceRow))) {
			failMessage = String.format(getMultiLMismatchCondition(), getFullExpression());
		}

		return failMessage;
	}

	/**
	 * Same message order as the DynamicObject overload, with each part evaluated against a Row
	 * through field aliases.
	 */
	public String buildFailMessage(Map<String, String> fldAlias, Row row, boolean outFormula) {
		String failMessage = null;
		CRConditionCompiler subCondition = null;
		for (CRConditionCompiler condition : getSubCondCompilers()) {
			if (!(condition.executeCondition(fldAlias, row))) {
				subCondition = condition;
				break;
			}
		}

		if (subCondition != null) {
			if (!(outFormula)) {
				if (StringUtils.isNotBlank(subCondition.getCustFilterDesc())) {
					failMessage = String.format(getMultiLMismatchCondition(), subCondition.getCustFilterDesc());
				} else if (this.crCondition != null && this.crCondition.getDescription() != null &&
						StringUtils.isNotBlank(this.crCondition.getDescription().toString())) {
					failMessage = String
							.format(getMultiLMismatchCondition(), getDescription());
				} else {
					failMessage = String.format(getMultiLMismatchCondition(),
						subCondition.getDescription());
				}
			}
			if (StringUtils.isBlank(failMessage)) {
				failMessage = String.format(getMultiLMismatchCondition(),
						subCondition.getFullExpression());
			}
		}

		if ((failMessage == null) && (!executeCondition(fldAlias, row))) {
			failMessage = String.format(getMultiLMismatchCondition(), getFullExpression());
		}

		return failMessage;
	}

	// 按括号拆分条件行；各组之间全部以 and 连接时继续递归拆分，存在 or 时整体作为一组
	private List<List<SimpleFilterRow>> splitFilterRows(List<SimpleFilterRow> rows) {
		// Example: rows "(a or b)" and c, joined by and, give groups [a, b] and [c]; if the link
		// were or, all three rows would stay one group.
		List<List<SimpleFilterRow>> lstGroup = new ArrayList<>();

		if ((rows == null) || (rows.isEmpty())) {
			return lstGroup;
		}

		// A single row cannot be split further.
		if (rows.size() == 1) {
			lstGroup.add(rows);
			return lstGroup;
		}

		lstGroup = splitByBracket(rows);
		if (lstGroup.isEmpty()) {
			return lstGroup;
		}

		// One group over all rows means an outer bracket pair wraps the whole list. One bracket
		// character is stripped from the first row's left side and the last row's right side, and
		// the rows are split again.
		if (lstGroup.size() == 1) {
			String leftBracket = rows.get(0).getLeftBracket().replace(" ", "");
			String rightBracket = rows.get(rows.size() - 1).getRightBracket().replace(" ", "");
			rows.get(0).setLeftBracket(leftBracket.substring(1));
			rows.get(rows.size() - 1).setRightBracket(rightBracket.substring(1));
			lstGroup = splitFilterRows(rows);
		}

		// Groups joined by or cannot fail independently, so the full list is kept as one group;
		// and-joined groups are each split recursively and the results flattened.
		if (lstGroup.size() > 1) {
			boolean hadOr = isJoinByOr(lstGroup);
			if (hadOr) {
				lstGroup = new ArrayList<>();
				lstGroup.add(rows);
			} else {
				List<List<SimpleFilterRow>> tmpGroup = new ArrayList<>();
				tmpGroup.addAll(lstGroup);
				lstGroup.clear();
				for (List<SimpleFilterRow> group : tmpGroup) {
					List<List<SimpleFilterRow>> subListGroup = splitFilterRows(group);
					lstGroup.addAll(subListGroup);
				}
			}
		}
		return lstGroup;
	}

	/**
	 * Tracks the bracket depth as a running sum; a row that brings the depth to zero or below
	 * closes the current group. For example, left "(" on A and right ")" on B give depth 1, then
	 * 0, so the group is [A, B]. A following row C at depth 0 forms [C]. Rows left open at the end
	 * form a final group.
	 */
	private List<List<SimpleFilterRow>> splitByBracket(List<SimpleFilterRow> rows) {
		List<List<SimpleFilterRow>> lstGroup = new ArrayList<>();
		int totalLeftBracket = 0;
		List<SimpleFilterRow> groupDetail = new ArrayList<>();
		for (SimpleFilterRow row : rows) {
			// Each non-space character in a bracket string counts as one bracket, so "((" counts
			// as two.
			int currLeftBracket = row.getLeftBracket().replace(" ", "").length();
			int currRightBracket = row.getRightBracket().replace(" ", "").length();
			totalLeftBracket = totalLeftBracket + currLeftBracket
					- currRightBracket;

			if (totalLeftBracket > 0) {
				groupDetail.add(row);
			} else {
				groupDetail.add(row);
				lstGroup.add(groupDetail);
				groupDetail = new ArrayList<>();
			}
		}

		if (!(groupDetail.isEmpty())) {
			lstGroup.add(groupDetail);
		}

		return lstGroup;
	}

	private boolean isJoinByOr(List<List<SimpleFilterRow>> lstGroup) {
		boolean hadOr = false;
		// The logic on the last row of each group, except the final group, links that group to the
		// next one.
		for (int i = 0; i < lstGroup.size() - 1; ++i) {
			List<SimpleFilterRow> group = lstGroup.get(i);
			String logic = group.get(group.size() - 1).getLogic();
			// Or may be stored as the operator's numeric value or by its name in any letter case.
			if ((StringUtils.equals(logic, String.valueOf(LogicOperate.OR.getValue())))
					|| (StringUtils.equalsIgnoreCase(logic, LogicOperate.OR.toString()))) {
				hadOr = true;
				break;
			}
		}

		return hadOr;
	}

	/**
	 * Loads the localized template meaning "Does not meet condition: %s"; the %s receives a
	 * description or an expression.
	 */
	private String getMultiLMismatchCondition() {
		return ResManager.loadKDString("不符合条件： %s", "CRConditionCompiler_0", "bos-mservice-botp", new Object[0]);
	}
}
