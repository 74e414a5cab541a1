// Stand-in for the host platform's batch-function parser; the stand-in has no batch functions, so nothing is gathered or called.
package kd.bos.entity.function;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.ExpressionContext;

public class BatchFuncParser {
    public BatchFuncParser() {
    }

    public Set<BatchFuncRunParam> preCall(BOSExpression expr, ExpressionContext ctx, FunctionManage lib) { return new HashSet<>(); }
    public Map<BatchFuncRunParam, Object> batchCall(Set<BatchFuncRunParam> params, ExpressionContext ctx, FunctionManage lib) { return new HashMap<>(); }
}
