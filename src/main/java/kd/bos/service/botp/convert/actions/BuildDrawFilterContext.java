/*
 * Wraps the single rule context so that draw filter builders receive it through one object. It
 * only stores the context and returns it.
 */
package kd.bos.service.botp.convert.actions;

import kd.bos.service.botp.convert.SingleRuleContext;

// 选单过滤条件构建上下文
public class BuildDrawFilterContext {

    private final SingleRuleContext ruleContext;

    public BuildDrawFilterContext(SingleRuleContext ruleContext) {
        this.ruleContext = ruleContext;
    }

    public SingleRuleContext getRuleContext() {
        return ruleContext;
    }
}
