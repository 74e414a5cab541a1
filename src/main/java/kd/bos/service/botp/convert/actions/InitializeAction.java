/*
 * Prepares the rule context for compiling. It installs the function library when no earlier action
 * set one, then creates a rule compiler over the context.
 */
package kd.bos.service.botp.convert.actions;

import kd.bos.entity.function.FunctionManage;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.ConvertRuleCompiler;

// 初始化：创建规则编译器（选单前等没有编译动作的流程也要用到）
public class InitializeAction extends AbstractConvertAction {

    public InitializeAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        // 没有加载函数类型动作的流程（选单前）也需要函数库来编译条件
        if (this.ruleContext.getFuncLib() == null) {
            this.ruleContext.setFuncLib(FunctionManage.get());
        }
        // A new compiler replaces any earlier one each time this action runs.
        this.ruleContext.setRuleCompiler(new ConvertRuleCompiler(this.ruleContext));
    }
}
