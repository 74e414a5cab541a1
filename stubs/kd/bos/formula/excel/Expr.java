// Stand-in for the host platform's parsed formula: the JEXL script, the formula text and its function-call names.
package kd.bos.formula.excel;

import java.util.*;
import org.apache.commons.jexl3.JexlScript;
import kd.bos.entity.function.UDFunctionVisitor;

public class Expr {
    private final String text;
    private final JexlScript script;
    private final Set<String> funcNames;

    public Expr(String text, JexlScript script, Set<String> funcNames) {
        this.text = text;
        this.script = script;
        this.funcNames = new LinkedHashSet<>(funcNames);
    }

    public JexlScript getScript() { return script; }

    public void accept(UDFunctionVisitor visitor) { funcNames.forEach(visitor::visit); }

    @Override
    public String toString() { return text; }
}
