/*
 * Filters the source link rows by the conversion rule's data conditions and leaves only the
 * passing rows in the link entity map's source row list. If no source rows were fetched at all, it
 * marks the next action to be skipped, records a break message and returns. Otherwise each row is
 * checked against either the single data filter compiler or, with advanced conditions, a list of
 * compilers. Every row is reported, and failing rows also get an error report. The
 * after-get-source-data event then runs, and its row list is copied back into the link entity map.
 * An empty result also skips the next action and adds a break message.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertReportManager;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.CRConditionCompiler;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.report.IBuildDetailReport;

/**
 * 获取源单实体的数据，并根据规则数据筛选条件过滤出符合条件的源单数据。
 *
 */
public class RunDataConditionAction extends AbstractConvertAction {


	/**
	 * Resource project name passed to ResManager.loadKDString for the failure messages.
	 */
	private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

	/**
	 * Null means the custom parameter has not been read yet; isOutFormula fills this in on first
	 * use.
	 */
	private Boolean outFormula = null;

	// 是否在失败信息中输出公式，取自自定义参数 botp_outformula
	private boolean isOutFormula() {
		// Boolean.valueOf gives true only for "true" in any letter case, so any other value, like
		// an absent parameter, turns formula output off; the result is cached for the life of this
		// action.
		if(outFormula == null) {
			String paramValue = this.getContext().getInputArgs().getCustomParams().get("botp_outformula");
			if(paramValue == null)
				this.outFormula = Boolean.FALSE;
			else
				this.outFormula = Boolean.valueOf(paramValue);
		}

		return this.outFormula.booleanValue();
	}

	public RunDataConditionAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
        
    }

    @Override
    protected void doAction() {
        super.doAction();
        
        ConvertReportManager reportManager = this.resultManager.getReporter();

        LinkEntityMap linkEntityMap = this.ruleContext.getRuleCompiler().getLinkEntityMap();
        Map<String, DynamicProperty> fldProperties = linkEntityMap.getSrcFldPropertys();
        // The link entity is looked up by key among all entities of the source main type; it is
        // used for the report builder and the failure message.
        EntityType linkEntity = this.context.getSourceMainType().getAllEntities().get(linkEntityMap.getSourceLinkEntityKey());
        IBuildDetailReport reportBuilder = this.ruleContext.getSrcRowReportBuilder(linkEntity);
        
        if (linkEntityMap.getSourceRows().isEmpty()) {
        	this.setSkipNextAction(true);

        	String failMessage = null;
        	// When the link entity is an entry marked as must-input, the message names that entry
        	// as a likely reason no rows were found.
        	if(linkEntity instanceof EntryType && ((EntryType)linkEntity).isMustIuput())
        		failMessage = String.format(ResManager.loadKDString("根据传入的源单内码，没有取到源单数据，可能是%s没有记录", "RunDataConditionAction_0", BOS_MSERVICE_BOTP), linkEntity.getDisplayName().toString());
        	else
        		failMessage = ResManager.loadKDString("根据传入的源单内码，没有取到源单数据", "RunDataConditionAction_1", BOS_MSERVICE_BOTP);
        	this.resultManager.getReporter().addBreakMessage(this.ruleContext.getRule(), failMessage);
        	return;
        }

        List<DynamicObject> sourceRows = new ArrayList<>(16);
        // Without advanced conditions, the single data filter compiler is wrapped in a one-element
        // list so both branches can share runCondition.
        if(!this.ruleContext.getRule().getFilterPolicy().getAdvCondition()) {
            CRConditionCompiler rowCondCompiler = this.ruleContext.getRuleCompiler().getDataFilterCompiler();
            List<CRConditionCompiler> rowCondCompilers = new ArrayList<>(1);
            rowCondCompilers.add(rowCondCompiler);
            runCondition(sourceRows, fldProperties, rowCondCompilers, linkEntityMap, reportManager, reportBuilder);

        } else {
            List<CRConditionCompiler> crConditionCompilers = this.ruleContext.getRuleCompiler().getDataFilterCompilers();
            runCondition(sourceRows, fldProperties, crConditionCompilers, linkEntityMap, reportManager, reportBuilder);
        }
        
        // 获得源单据数据后事件
        AfterGetSourceDataEventArgs eventArgs = new AfterGetSourceDataEventArgs(sourceRows, fldProperties);
        this.ruleContext.getPlugInProxy().fireAfterGetSourceData(eventArgs);

        // This check reads the local list that was handed to the event, while the copy-back below
        // reads eventArgs.getSourceRows().
        if (sourceRows.isEmpty()) {
        	this.setSkipNextAction(true);

        	String failMessage = ResManager.loadKDString("不符合转换规则的数据筛选条件", "RunDataConditionAction_5", BOS_MSERVICE_BOTP);

        	this.resultManager.getReporter().addBreakMessage(this.ruleContext.getRule(), failMessage);
        }
        
        // The map's list object is kept and only its contents are replaced, so later actions see
        // the filtered rows through the same list.
        linkEntityMap.getSourceRows().clear();
        linkEntityMap.getSourceRows().addAll(eventArgs.getSourceRows());

    }

    /**
     * Every source row is first added to the report as a link row; it is kept only if every
     * compiler accepts it. Checking stops at the first compiler that fails, whose message goes
     * into an error report; for example, with three compilers, a failure at the second means the
     * third is not evaluated and the row is dropped.
     */
    private void runCondition(List<DynamicObject> sourceRows, Map<String, DynamicProperty> fldProperties,
            List<CRConditionCompiler> rowCondCompilers, LinkEntityMap linkEntityMap, ConvertReportManager reportManager,
            IBuildDetailReport reportBuilder) {

        for (DynamicObject sourceRow : linkEntityMap.getSourceRows()) {
            reportBuilder.addLinkRow(reportManager, fldProperties, sourceRow);
            // With an empty compiler list passed stays false, so no row passes.
            boolean passed = false;
            for (CRConditionCompiler rowCondCompiler : rowCondCompilers) {
            	// 转换基础资料字段的版本号值
            	this.ruleContext.getBasedataVersionManager().setGetValueFuncToValueModel(fldProperties, rowCondCompiler.getExpressionExecuter());
            	this.ruleContext.getBasedataVersionManager().setGetValueFuncToValueModel(fldProperties, rowCondCompiler.getGridFilterExecuter());
            	this.ruleContext.getBasedataVersionManager().setGetValueFuncToValueModel(fldProperties, rowCondCompiler.getCustExpressionExecuter());
            	
                if (!rowCondCompiler.executeCondition(fldProperties, sourceRow)) {
                    // The failure message includes the condition formula only when the
                    // botp_outformula parameter is true.
                    String failMessage = rowCondCompiler.buildFailMessage(fldProperties, sourceRow, this.isOutFormula());
                    reportBuilder.addErrorReport(reportManager, fldProperties, sourceRow, failMessage);
                    passed = false;
                    break;
                } else {
                    passed = true;
                }
            }

            if (passed) {
                sourceRows.add(sourceRow);
            }
        }
    }
}
