// Stand-in for the host platform's option bag: named string variables passed along an operation.
package kd.bos.dataentity;

import java.util.*;

public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() { return new OperateOption(); }

    public void setVariableValue(String name, String value) { variables.put(name, value); }

    public String getVariableValue(String name, String defaultValue) { return variables.getOrDefault(name, defaultValue); }
    public boolean containsVariable(String name) { return variables.containsKey(name); }
}
