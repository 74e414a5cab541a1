// Stand-in for the host platform's user-defined formula function.
package kd.bos.formula.excel;

public abstract class UDFunction {
    public abstract String getName();

    public abstract Object call(Object... args);
}
