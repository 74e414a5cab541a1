// Stand-in for the host platform's SQL parameter.
package kd.bos.dataentity;

public class SqlParameter {
    private final Object value;

    public SqlParameter(String name, int sqlType, Object value) { this.value = value; }
    public Object getValue() { return value; }
}
