// Stand-in for the host platform's business expression: the formula text.
package kd.bos.entity.formula;

public class BOSExpression {
    private final String expr;

    public BOSExpression(String expr) { this.expr = expr; }

    @Override
    public String toString() { return expr; }
}
