/*
 * Puts the shared function library into the rule context for later formula compiling; unlike
 * InitializeAction, it always overwrites a library already set.
 */
package kd.bos.service.botp.convert.actions;

import kd.bos.entity.function.FunctionManage;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

// 加载函数类型：公式可用的函数库放入规则上下文
public class LoadFunctionTypesAction extends AbstractConvertAction {

    public LoadFunctionTypesAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        this.ruleContext.setFuncLib(FunctionManage.get());
    }
}
