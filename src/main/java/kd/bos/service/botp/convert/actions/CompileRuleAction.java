package kd.bos.service.botp.convert.actions;

import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.ConvertRuleCompiler;

/**
 * 编译转换规则：关联实体、数据条件、字段映射与关联行映射
 */
public class CompileRuleAction extends AbstractConvertAction {

    public CompileRuleAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        ConvertRuleCompiler ruleCompiler = this.ruleContext.getRuleCompiler();
        if (ruleCompiler == null) {
            ruleCompiler = new ConvertRuleCompiler(this.ruleContext);
            this.ruleContext.setRuleCompiler(ruleCompiler);
        }
        ruleCompiler.compile();
    }
}
