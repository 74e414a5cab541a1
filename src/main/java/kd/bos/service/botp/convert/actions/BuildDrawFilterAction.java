/*
 * Combines the rule's data filter (from BuildDrawDataFilter) and status filter (from its filter
 * policy), either of which may be null. It stores the result serialized in the result manager,
 * together with the entity the user picks rows from and the current org as source main org.
 */
package kd.bos.service.botp.convert.actions;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.servicehelper.user.UserService;

// 构建选单过滤条件：规则的数据条件与状态条件，以及可选的源单实体和源单主组织
public class BuildDrawFilterAction extends AbstractConvertAction {

    public BuildDrawFilterAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        QFilter dataFilter = new BuildDrawDataFilter(new BuildDrawFilterContext(ruleContext)).buildFilter();
        QFilter ruleFilter = buildRuleFilter();
        // When only one of the two filters exists, it is used alone. When neither exists, the
        // stored filter is null.
        QFilter drawFilter = dataFilter == null ? ruleFilter : dataFilter;
        if (dataFilter != null && ruleFilter != null) {
            // 以恒真的主键条件为根，两组条件各自整体参与 and，不受其内部 or 的优先级影响
            drawFilter = new QFilter(context.getSourceMainType().getPrimaryKey().getName(), "is not null", null).and(ruleFilter).and(dataFilter);
        }
        getResultManager().setDrawFilter(drawFilter == null ? null : drawFilter.toSerializedString());
        // 用户在源单关联实体上选择数据行，整单关联时为单据头
        String selectedEntity = ruleContext.getRule().getLinkEntityPolicy().getSourceEntryKey();
        getResultManager().getDrawSelectedEntity().add(StringUtils.isBlank(selectedEntity) ? context.getSourceMainType().getName() : selectedEntity);
        // The source main org comes from the current request context, not from any bill.
        getResultManager().setSrcMainOrgId(RequestContext.get().getOrgId());
    }

    // 规则状态条件的过滤条件，作用于源单单据头
    private QFilter buildRuleFilter() {
        CRCondition ruleCondition = ruleContext.getRule().getFilterPolicy().getRuleCondition();
        // A condition that is missing, disabled or has no filter rows yields no status filter, so
        // only the data filter applies, if there is one.
        if (ruleCondition == null || !ruleCondition.isEnabled() || ruleCondition.getFilterCondition() == null
                || ruleCondition.getFilterCondition().getFilterRow().isEmpty()) {
            return null;
        }
        FilterBuilder filterBuilder = new FilterBuilder(context.getSourceMainType(), ruleCondition.getFilterCondition());
        filterBuilder.setTimeService(new TimeService());
        filterBuilder.setUserService(new UserService());
        filterBuilder.buildFilter(false);
        return filterBuilder.getQFilter();
    }
}
