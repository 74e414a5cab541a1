/*
 * Base for value modes that reports no variables and no batched functions, so subclasses override
 * only what applies to them.
 */
package kd.bos.service.botp.convert.getvaluemode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.var.IVariableMode;

// 取值方式基类：默认没有变量，也没有批量函数
public abstract class AbstractGetValueMode implements IGetValueMode {

    @Override
    public List<IVariableMode> getVars() {
        // Gives a new empty list on each call, so a caller that adds to it affects no other call.
        return new ArrayList<>(0);
    }

    @Override
    public boolean batchPreCall(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        // False means nothing was collected for batch execution.
        return false;
    }
}
