/*
 * Rewrites formula-variable values in the context map before evaluation: each variable whose value
 * is a collection but not a Set is replaced by an insertion-ordered set of ids.
 */
package kd.bos.service.botp.convert.getvaluemode;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.formula.excel.Expr;
import kd.bos.service.botp.convert.var.IVariableMode;

// 多选基础资料参数：公式变量的值是多行集合时，以其内码集合 Set<Object> 参与计算
public class MulBasedataParaManager {

    /**
     * Changes ctx in place; variables missing from ctx, holding a single value or already holding
     * a Set are left as they are.
     */
    public void getCollection(Map<String, Object> ctx, List<IVariableMode> vars, Object rowId, Expr expr) {
        for (IVariableMode var : vars) {
            Object value = ctx.get(var.getVar());
            if (value instanceof Collection && !(value instanceof Set)) {
                Set<Object> ids = new LinkedHashSet<>();
                for (Object item : (Collection<?>) value) {
                    // Reference objects contribute their primary key and other items themselves,
                    // and duplicates collapse, so [object with pk 1, object with pk 1, 2] becomes
                    // {1, 2}.
                    ids.add(item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : item);
                }
                ctx.put(var.getVar(), ids);
            }
        }
    }
}
