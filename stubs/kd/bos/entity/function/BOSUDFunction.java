// Stand-in for the host platform's business formula function: a user function bound to an expression context.
package kd.bos.entity.function;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.formula.excel.UDFunction;

public abstract class BOSUDFunction extends UDFunction {
    public BOSUDFunction getInstance(ExpressionContext ctx) { return this; }
}
