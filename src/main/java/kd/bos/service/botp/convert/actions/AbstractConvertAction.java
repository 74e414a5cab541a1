package kd.bos.service.botp.convert.actions;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.SingleRuleResultManager;

/**
 * 转换动作基类。动作列表按规则逐条执行，本规则前面的动作要求跳过时，后续动作不再执行。
 */
public abstract class AbstractConvertAction {
    protected ConvertContext context;
    protected ConvertResultManager resultManager;
    protected SingleRuleContext ruleContext;
    protected SingleRuleResultManager ruleResultManager;

    protected AbstractConvertAction(ConvertContext context, ConvertResultManager resultManager) {
        this.context = context;
        this.resultManager = resultManager;
    }

    public void setRuleContext(SingleRuleContext ruleContext) {
        this.ruleContext = ruleContext;
    }

    public void setRuleResultManager(SingleRuleResultManager ruleResultManager) {
        this.ruleResultManager = ruleResultManager;
    }

    public void action() {
        if (!ruleContext.isSkipNextAction()) {
            doAction();
        }
    }

    protected void doAction() {
    }

    protected void setSkipNextAction(boolean skipNextAction) {
        ruleContext.setSkipNextAction(skipNextAction);
    }

    public ConvertContext getContext() {
        return context;
    }

    public SingleRuleContext getRuleContext() {
        return ruleContext;
    }

    public ConvertResultManager getResultManager() {
        return resultManager;
    }

    /**
     * 目标单数据集：首次取用时按本规则生成的目标单构建，此后沿用，行上的 "ConvertSource" 等附加值随之保留
     */
    protected ExtendedDataEntitySet getTargetExtendedDataEntities() {
        ExtendedDataEntitySet dataEntitySet = ruleContext.getTargetDataEntitySet();
        if (dataEntitySet == null) {
            dataEntitySet = new ExtendedDataEntitySet();
            dataEntitySet.Parse(ruleContext.getTargetBills().toArray(new kd.bos.dataentity.entity.DynamicObject[0]), context.getTargetMainType());
            for (String entityKey : context.getTargetMainType().getAllEntities().keySet()) {
                for (ExtendedDataEntity row : dataEntitySet.FindByEntityKey(entityKey)) {
                    Object sources = ruleContext.getTargetRowSources().get(row.getDataEntity());
                    if (sources != null) {
                        row.setValue("ConvertSource", sources);
                    }
                }
            }
            ruleContext.setTargetDataEntitySet(dataEntitySet);
        }
        return dataEntitySet;
    }
}
