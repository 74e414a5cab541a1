// Stand-in for the host platform's business-rule action base of a conversion.
package kd.bos.entity.botp.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.*;
import kd.bos.entity.formula.RowDataModel;

public abstract class CRBizRuleAction {
    private CRBizRuleContext context;

    public CRBizRuleContext getContext() { return context; }
    public void setContext(CRBizRuleContext context) { this.context = context; }
    public String getEntityKey() { return null; }
    public boolean checkPreCondition(RowDataModel rowDataModel, DynamicObject row) { return true; }

    public abstract void doAction(ExtendedDataEntitySet dataSet, RowDataModel rowDataModel, ExtendedDataEntity[] rows);
}
