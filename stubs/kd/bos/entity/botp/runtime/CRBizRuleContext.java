// Stand-in for the host platform's business-rule context of a conversion.
package kd.bos.entity.botp.runtime;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.*;
import kd.bos.entity.function.FunctionManage;

public class CRBizRuleContext {
    private final BillEntityType targetMainType;
    private final ConvertRuleElement rule;
    private final CRBizRuleElement bizRule;
    private FunctionManage funcLib;

    public CRBizRuleContext(BillEntityType targetMainType, ConvertRuleElement rule, CRBizRuleElement bizRule) {
        this.targetMainType = targetMainType;
        this.rule = rule;
        this.bizRule = bizRule;
    }

    public BillEntityType getTargetMainType() { return targetMainType; }
    public ConvertRuleElement getRule() { return rule; }
    public CRBizRuleElement getBizRule() { return bizRule; }
    public FunctionManage getFuncLib() { return funcLib; }
    public void setFuncLib(FunctionManage funcLib) { this.funcLib = funcLib; }
}
