// Stand-in for the host platform's expression context: supplies variable values to formulas.
package kd.bos.entity.formula;

public interface ExpressionContext {
    boolean tryGetValue(String key, OutValue<Object> value);
}
