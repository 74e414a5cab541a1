/*
 * A single step that triggers compilation on the rule compiler held by the rule context. The
 * compiled results stay on that compiler for later steps to read.
 */
package kd.bos.service.botp.convert.actions;

import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

// 编译转换规则：数据条件、字段映射与关联行映射（编译器由 InitializeAction 创建）
public class CompileRuleAction extends AbstractConvertAction {

    public CompileRuleAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        this.ruleContext.getRuleCompiler().compile();
    }
}
