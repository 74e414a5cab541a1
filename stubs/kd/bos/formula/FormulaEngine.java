// Stand-in for the host platform's formula engine, running formulas as Apache Commons JEXL 3 scripts.
package kd.bos.formula;

import java.lang.reflect.InvocationTargetException;
import java.math.*;
import java.util.*;
import java.util.regex.*;
import org.apache.commons.jexl3.*;
import org.apache.commons.jexl3.introspection.JexlPermissions;
import kd.bos.formula.excel.*;

public class FormulaEngine {
    private static final Pattern CALL = Pattern.compile("('(?:[^'\\\\]|\\\\.)*'|\"(?:[^\"\\\\]|\\\\.)*\")|(\\.\\s*|\\w:)?\\b([A-Za-z_]\\w*)\\s*\\(\\s*(\\))?");
    private static final Set<String> KEYWORDS = Set.of("if", "for", "while", "function", "return", "new", "size", "empty",
            "not", "and", "or", "eq", "ne", "lt", "gt", "le", "ge", "div", "mod");
    private static final JexlEngine JEXL = new JexlBuilder().antish(true).silent(false).strict(false).cache(512)
            .permissions(JexlPermissions.RESTRICTED.compose("kd.bos.formula.*"))
            .arithmetic(new DecimalArithmetic(false, MathContext.DECIMAL128, -1)).create();

    public static String[] extractVariables(String formula) {
        Set<String> names = new LinkedHashSet<>();
        for (List<String> path : parseFormula(formula).getScript().getVariables()) names.add(String.join(".", path));
        return names.toArray(new String[0]);
    }

    public static Expr parseFormula(String formula) {
        Set<String> funcNames = new LinkedHashSet<>();
        Matcher m = CALL.matcher(formula);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name = m.group(3);
            if (name != null && m.group(2) == null && !KEYWORDS.contains(name)) {
                funcNames.add(name);
                m.appendReplacement(sb, "udf:call('" + name + "'" + (m.group(4) == null ? ", " : ")"));
            }
        }
        m.appendTail(sb);
        return new Expr(formula, JEXL.createScript(sb.toString()), funcNames);
    }

    public static Object execExcelFormula(Expr expr, Map<String, Object> vars, UDFunction[] funcs) {
        FormulaContext ctx = new FormulaContext(new HashMap<>(vars));
        for (UDFunction f : funcs == null ? new UDFunction[0] : funcs) ctx.funcs.put(f.getName(), f);
        try {
            return expr.getScript().execute(ctx);
        } catch (RuntimeException e) {
            Throwable cause = e;
            while ((cause instanceof JexlException || cause instanceof InvocationTargetException) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            if (cause instanceof DivideByZero) throw new ArithmeticException("BigInteger divide by zero");
            throw cause instanceof RuntimeException ? (RuntimeException) cause : e;
        }
    }

    public static class FormulaContext extends MapContext implements JexlContext.NamespaceResolver {
        private final Map<String, UDFunction> funcs = new HashMap<>();

        FormulaContext(Map<String, Object> vars) { super(vars); }

        @Override
        public Object resolveNamespace(String name) { return "udf".equals(name) ? this : null; }

        public Object call(String name, Object... args) {
            UDFunction f = funcs.get(name);
            if (f == null) throw new RuntimeException("Unknown function: " + name);
            return f.call(args == null ? new Object[] {null} : args);
        }
    }

    private static final class DivideByZero extends RuntimeException {
    }

    public static class DecimalArithmetic extends JexlArithmetic {
        public DecimalArithmetic(boolean strict, MathContext mc, int scale) { super(strict, mc, scale); }

        @Override
        protected JexlArithmetic createWithOptions(boolean strict, MathContext mc, int scale) { return new DecimalArithmetic(strict, mc, scale); }

        @Override
        public Object divide(Object left, Object right) {
            checkDivisor(right);
            return exact(left) && exact(right) ? decimal(left).divide(decimal(right), getMathContext()) : super.divide(left, right);
        }

        @Override
        public Object mod(Object left, Object right) {
            checkDivisor(right);
            return super.mod(left, right);
        }

        private static void checkDivisor(Object right) {
            boolean zero;
            try {
                zero = right == null || (right instanceof Number || right instanceof String) && new BigDecimal(right.toString().trim()).signum() == 0;
            } catch (NumberFormatException e) {
                zero = false;
            }
            if (zero) throw new DivideByZero();
        }

        private static boolean exact(Object v) {
            return v == null || v instanceof BigDecimal || v instanceof BigInteger || v instanceof Long || v instanceof Integer;
        }

        private static BigDecimal decimal(Object v) { return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString()); }
    }
}
