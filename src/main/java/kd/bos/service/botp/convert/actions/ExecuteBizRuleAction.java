/*
 * Runs the conversion rule's enabled business-rule actions against the target data entities in
 * ascending sequence order, then fires the after-business-rule plugin event. doAction first caches
 * the target main type and the target extended entity set in fields, which executeBizRuleAction
 * reads for every rule. Each rule element that has both an action id and a run action class gets a
 * fresh CRBizRuleAction instance, created by class name and given its own context. That action
 * then runs only on the rows of its entity whose precondition holds.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.CRBizRuleElement;
import kd.bos.entity.botp.plugin.args.AfterBizRuleEventArgs;
import kd.bos.entity.botp.runtime.CRBizRuleAction;
import kd.bos.entity.botp.runtime.CRBizRuleContext;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

public class ExecuteBizRuleAction extends AbstractConvertAction {

	private BillEntityType tgtMainType;
	private ExtendedDataEntitySet extDataEntitySet;

	public ExecuteBizRuleAction(ConvertContext context, ConvertResultManager resultManager) {
		super(context, resultManager);
	}

	@Override
	protected void doAction() {
		super.doAction();

		// These two fields must be set before the loop, because executeBizRuleAction reads both of
		// them for every rule.
		tgtMainType = this.context.getTargetMainType();
		extDataEntitySet = getTargetExtendedDataEntities();

		List<CRBizRuleElement> bizRules = sortBizRules();
		for (CRBizRuleElement bizRule : bizRules) {
			// A rule missing either value is skipped without any message, since no action object
			// can be created or identified without them.
			if(StringUtils.isBlank(bizRule.getActionId()) || StringUtils.isBlank(bizRule.getRunActionClass()))
				continue;

			CRBizRuleAction bizRuleAction = createBizRuleAction(bizRule);
			executeBizRuleAction(bizRuleAction);
		}
		
		// 产生了业务规则后事件
		AfterBizRuleEventArgs eventArgs = new AfterBizRuleEventArgs(extDataEntitySet, this.ruleContext.getRuleCompiler().getLinkEntityMap().getSrcFldPropertys());
        // Fired once after every rule has run, with the same entity set the actions changed, so
        // plugins see the final values.
        this.ruleContext.getPlugInProxy().fireAfterBizRule(eventArgs);
	}

	private void executeBizRuleAction(CRBizRuleAction bizRuleAction) {
		// A blank entity key makes the action work on the target main type's own rows, that is,
		// the bill header.
		String entityKey = bizRuleAction.getEntityKey();
		if(StringUtils.isBlank(entityKey)) {
			entityKey = tgtMainType.getName();
		}

		ExtendedDataEntity[] extDataEntities = extDataEntitySet.FindByEntityKey(entityKey);
		RowDataModel rowDataModel = new RowDataModel(entityKey, tgtMainType);

		extDataEntities = validatePreCondition(bizRuleAction, rowDataModel, extDataEntities);
		// The action receives the whole entity set as well as the filtered rows, so it can read or
		// change rows of other entities too.
		bizRuleAction.doAction(extDataEntitySet, rowDataModel, extDataEntities);
	}

	/**
	 * Keeps, in their original order, only the rows for which checkPreCondition returns true; if
	 * none pass, an empty array is returned and the action is still called with it.
	 */
	private ExtendedDataEntity[] validatePreCondition(CRBizRuleAction bizRuleAction,
			RowDataModel rowDataModel, ExtendedDataEntity[] extDataEntities) {
		List<ExtendedDataEntity> passRows = new ArrayList<>();
		for(ExtendedDataEntity entityRow : extDataEntities) {
			if(bizRuleAction.checkPreCondition(rowDataModel, entityRow.getDataEntity()))
				passRows.add(entityRow);
		}
		return passRows.toArray(new ExtendedDataEntity[0]);
	}

	/**
	 * Only enabled elements are kept, then they are sorted ascending by seq; for example seqs 3,
	 * 1, 2 run as 1, 2, 3, and List.sort is stable, so equal seqs keep the policy's order.
	 */
	private List<CRBizRuleElement> sortBizRules() {
		List<CRBizRuleElement> bizRules = new ArrayList<CRBizRuleElement>();
		for (CRBizRuleElement bizRule : this.ruleContext.getRule().getBizRulePolicy().getActions()) {
			if (bizRule.isEnabled()) {
				bizRules.add(bizRule);
			}
		}

		bizRules.sort(((o1, o2) -> o1.getSeq() - o2.getSeq()));
		return bizRules;
	}

	private CRBizRuleAction createBizRuleAction(CRBizRuleElement bizRule) {
		// A new action object and context are built for each rule element, so no state is carried
		// from one rule to the next.
		CRBizRuleAction bizRuleAction = (CRBizRuleAction)TypesContainer.createInstance(bizRule.getRunActionClass());

		CRBizRuleContext bizRuleContext = new CRBizRuleContext(this.tgtMainType, getRuleContext().getRule(), bizRule);
		FunctionManage funcLib = FunctionManage.get();
		bizRuleContext.setFuncLib(funcLib);

		bizRuleAction.setContext(bizRuleContext);
		return bizRuleAction;
	}

}
