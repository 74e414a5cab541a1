// Stand-in for the host platform's batch-function parser; the stand-in has no batch functions, so nothing is gathered or called.
package kd.bos.entity.function;

import java.util.*;
import kd.bos.entity.formula.*;

public class BatchFuncParser {
    public Set<BatchFuncRunParam> preCall(BOSExpression expr, ExpressionContext ctx, FunctionManage lib) { return new HashSet<>(); }
    public Map<BatchFuncRunParam, Object> batchCall(Set<BatchFuncRunParam> params, ExpressionContext ctx, FunctionManage lib) { return new HashMap<>(); }
}
