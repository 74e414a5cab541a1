/*
 * Builds the row-level data filter for draw operations from the conversion rule's filter policy.
 * It asks the rule compiler for compiled row conditions, collects their grid and custom QFilters
 * into one list, and joins all non-null ones with AND. Which conditions get compiled depends on
 * whether the policy uses advanced conditions.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.botp.CRCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.compiler.CRConditionCompiler;
import kd.bos.service.botp.convert.compiler.ConvertRuleCompiler;

class BuildDrawDataFilter extends BuildDrawFilter {

  public BuildDrawDataFilter(BuildDrawFilterContext buildDrawFilterContext) {
    super(buildDrawFilterContext);
  }

  @Override
  public QFilter buildFilter() {
    ConvertRuleCompiler ruleCompiler = getBuildDrawFilterContext().getRuleContext().getRuleCompiler();
    List<QFilter> qFilters = new ArrayList<>();
    // Without advanced conditions, one compile of the rule's row condition supplies both grid and
    // custom filters; with them, each enabled entry in the condition list is compiled separately.
    if (getBuildDrawFilterContext().getRuleContext().getRule().getFilterPolicy().getAdvCondition() == false) {
      CRConditionCompiler dataFilterCompiler = ruleCompiler.compileRowCondition();
      qFilters.addAll(dataFilterCompiler.getGridQFilters());
      qFilters.addAll(dataFilterCompiler.getCustQFilters());
    } else {
      List<CRCondition> conditionList = getBuildDrawFilterContext().getRuleContext().getRule().getFilterPolicy()
          .getConditionList();
      // The index i counts every entry, enabled or not, so a disabled first entry means no custom
      // filters are added from any condition.
      for (int i = 0; i < conditionList.size(); i++) {
        if (conditionList.get(i).isEnabled()) {
          CRConditionCompiler dataFilterCompiler = ruleCompiler.compileRowCondition(conditionList.get(i));
          qFilters.addAll(dataFilterCompiler.getGridQFilters());
          // 只有第一个条件器需要处理自定义查询条件
          if (i == 0) {
            qFilters.addAll(dataFilterCompiler.getCustQFilters());
          }
        }
      }
    }
    // An empty list yields null, which callers receive as "no data filter".
    if (qFilters.isEmpty()) {
      return null;
    }
    QFilter firstFilter = null;
    // Null entries are skipped, so [A, null, B] becomes A.and(B); a list holding only nulls also
    // returns null.
    for (QFilter qFilter : qFilters) {
      if (qFilter != null) {
        if (firstFilter == null) {
          firstFilter = qFilter;
        } else {
          // 目前都按 and 连接
          firstFilter = firstFilter.and(qFilter);
        }
      }
    }
    return firstFilter;
  }
}
