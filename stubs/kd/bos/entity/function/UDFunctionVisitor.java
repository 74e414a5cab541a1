// Stand-in for the host platform's formula visitor that collects the names of called functions.
package kd.bos.entity.function;

import java.util.*;

public class UDFunctionVisitor {
    private final Set<String> funcNames = new LinkedHashSet<>();

    public Set<String> getFuncNames() { return funcNames; }

    public void visit(String funcName) { funcNames.add(funcName); }
}
