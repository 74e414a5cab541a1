package kd.bos.service.botp.convert.actions;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.servicehelper.user.UserService;

/**
 * 构建选单过滤条件：规则的数据条件与状态条件，以及可选的源单实体和源单主组织
 */
public class BuildDrawFilterAction extends AbstractConvertAction {

    public BuildDrawFilterAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        BuildDrawFilterContext filterContext = new BuildDrawFilterContext(ruleContext);
        QFilter dataFilter = new BuildDrawDataFilter(filterContext).buildFilter();
        QFilter ruleFilter = new BuildDrawRuleFilter(filterContext).buildFilter();
        QFilter drawFilter;
        if (dataFilter == null || ruleFilter == null) {
            drawFilter = dataFilter == null ? ruleFilter : dataFilter;
        } else {
            // 以恒真的主键条件为根，两组条件各自整体参与 and，不受其内部 or 的优先级影响
            String pkName = context.getSourceMainType().getPrimaryKey().getName();
            drawFilter = new QFilter(pkName, "is not null", null).and(ruleFilter).and(dataFilter);
        }
        getResultManager().setDrawFilter(drawFilter == null ? null : drawFilter.toSerializedString());
        // 用户在源单关联实体上选择数据行，整单关联时为单据头
        String selectedEntity = ruleContext.getRule().getLinkEntityPolicy().getSourceEntryKey();
        if (StringUtils.isBlank(selectedEntity)) {
            selectedEntity = context.getSourceMainType().getName();
        }
        getResultManager().getDrawSelectedEntity().add(selectedEntity);
        getResultManager().setSrcMainOrgId(RequestContext.get().getOrgId());
    }

    /**
     * 规则状态条件的过滤网格，作用于源单单据头
     */
    private static class BuildDrawRuleFilter extends BuildDrawFilter {

        BuildDrawRuleFilter(BuildDrawFilterContext buildDrawFilterContext) {
            super(buildDrawFilterContext);
        }

        @Override
        public QFilter buildFilter() {
            CRCondition ruleCondition = getBuildDrawFilterContext().getRuleContext().getRule().getFilterPolicy().getRuleCondition();
            if (ruleCondition == null || !ruleCondition.isEnabled()) {
                return null;
            }
            FilterCondition filterCondition = ruleCondition.getFilterCondition();
            if (filterCondition == null || filterCondition.getFilterRow().isEmpty()) {
                return null;
            }
            BillEntityType srcMainType = getBuildDrawFilterContext().getRuleContext().getContext().getSourceMainType();
            FilterBuilder filterBuilder = new FilterBuilder(srcMainType, filterCondition);
            filterBuilder.setTimeService(new TimeService());
            filterBuilder.setUserService(new UserService());
            filterBuilder.buildFilter(false);
            return filterBuilder.getQFilter();
        }
    }
}
