// Stand-in for the host platform's formula engine, running formulas as Apache Commons JEXL 3 scripts.
package kd.bos.formula;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.UDFunction;

public class FormulaEngine {
    private static final String NS = "udf";
    private static final Set<String> KEYWORDS = Set.of("if", "else", "for", "while", "do", "function", "return", "var",
            "let", "const", "new", "size", "empty", "not", "and", "or", "eq", "ne", "lt", "gt", "le", "ge", "div", "mod",
            "true", "false", "null", "break", "continue", "try", "catch", "finally", "throw", "switch", "case", "default");
    private static final JexlEngine JEXL = new JexlBuilder().antish(true).silent(false).strict(false).cache(512)
            .permissions(JexlPermissions.RESTRICTED.compose("kd.bos.formula.*"))
            .arithmetic(new DecimalArithmetic(false, MathContext.DECIMAL128, -1)).create();

    public static String[] extractVariables(String formula) {
        Set<String> names = new LinkedHashSet<>();
        for (List<String> path : parseFormula(formula).getScript().getVariables()) {
            names.add(String.join(".", path));
        }
        return names.toArray(new String[0]);
    }

    public static Expr parseFormula(String formula) {
        Set<String> funcNames = new LinkedHashSet<>();
        StringBuilder sb = new StringBuilder();
        int last = 0;
        // Every plain function call NAME(args) becomes udf:call('NAME', args), dispatched by name at run time.
        for (int[] call : functionCalls(formula)) {
            String name = formula.substring(call[0], call[1]);
            funcNames.add(name);
            sb.append(formula, last, call[0]).append(NS).append(":call('").append(name).append('\'');
            int next = call[1] + 1;
            while (next < formula.length() && Character.isWhitespace(formula.charAt(next))) {
                next++;
            }
            if (next >= formula.length() || formula.charAt(next) != ')') {
                sb.append(", ");
            }
            last = call[1] + 1;
        }
        sb.append(formula.substring(last));
        JexlScript script = JEXL.createScript(sb.toString());
        return new Expr(formula, script, funcNames);
    }

    public static Object execExcelFormula(Expr expr, Map<String, Object> vars, UDFunction[] funcs) {
        Map<String, UDFunction> byName = new HashMap<>();
        if (funcs != null) {
            for (UDFunction f : funcs) {
                if (f != null) {
                    byName.put(f.getName(), f);
                }
            }
        }
        FormulaContext ctx = new FormulaContext(vars == null ? new HashMap<>() : new HashMap<>(vars), new Dispatcher(byName));
        try {
            return expr.getScript().execute(ctx);
        } catch (DivideByZero e) {
            throw new ArithmeticException("BigInteger divide by zero");
        } catch (JexlException e) {
            Throwable cause = e;
            while ((cause instanceof JexlException || cause instanceof InvocationTargetException) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            if (cause instanceof DivideByZero) {
                throw new ArithmeticException("BigInteger divide by zero");
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    // Start and end offsets of each call name: an identifier directly followed by "(", outside string
    // literals, not a method call (after "."), not a namespace call (ns:f) and not a JEXL keyword.
    private static List<int[]> functionCalls(String text) {
        List<int[]> calls = new java.util.ArrayList<>();
        int i = 0;
        int n = text == null ? 0 : text.length();
        while (i < n) {
            char ch = text.charAt(i);
            if (ch == '\'' || ch == '"' || ch == '`') {
                i++;
                while (i < n && text.charAt(i) != ch) {
                    i += text.charAt(i) == '\\' ? 2 : 1;
                }
                i++;
            } else if (Character.isJavaIdentifierStart(ch)) {
                int start = i;
                while (i < n && Character.isJavaIdentifierPart(text.charAt(i))) {
                    i++;
                }
                boolean namespaced = start >= 2 && text.charAt(start - 1) == ':'
                        && Character.isJavaIdentifierPart(text.charAt(start - 2));
                if (i < n && text.charAt(i) == '(' && prevNonSpace(text, start) != '.' && !namespaced
                        && !KEYWORDS.contains(text.substring(start, i))) {
                    calls.add(new int[] {start, i});
                }
            } else if (Character.isDigit(ch)) {
                while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
            } else {
                i++;
            }
        }
        return calls;
    }

    private static char prevNonSpace(String text, int index) {
        for (int j = index - 1; j >= 0; j--) {
            if (!Character.isWhitespace(text.charAt(j))) {
                return text.charAt(j);
            }
        }
        return ' ';
    }

    private static class FormulaContext extends MapContext implements JexlContext.NamespaceResolver {
        private final Dispatcher dispatcher;

        FormulaContext(Map<String, Object> vars, Dispatcher dispatcher) {
            super(vars);
            this.dispatcher = dispatcher;
        }

        @Override
        public Object resolveNamespace(String name) { return NS.equals(name) ? dispatcher : null; }
    }

    public static class Dispatcher {
        private final Map<String, UDFunction> funcs;

        Dispatcher(Map<String, UDFunction> funcs) {
            this.funcs = funcs;
        }

        public Object call(String name, Object... args) {
            UDFunction f = funcs.get(name);
            if (f == null) {
                for (Map.Entry<String, UDFunction> e : funcs.entrySet()) {
                    if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) {
                        f = e.getValue();
                    }
                }
            }
            if (f == null) {
                throw new RuntimeException("Unknown function: " + name);
            }
            return f.call(args == null ? new Object[] {null} : args);
        }
    }

    // Not an ArithmeticException: JEXL turns those into 0.0 in non-strict mode.
    private static final class DivideByZero extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    // BigDecimal arithmetic; division of integer or decimal values is decimal, and a zero divisor
    // raises the platform's divide-by-zero error.
    public static class DecimalArithmetic extends JexlArithmetic {
        public DecimalArithmetic(boolean strict, MathContext mc, int scale) {
            super(strict, mc, scale);
        }

        @Override
        protected JexlArithmetic createWithOptions(boolean strict, MathContext mc, int scale) { return new DecimalArithmetic(strict, mc, scale); }

        @Override
        public Object divide(Object left, Object right) {
            checkDivisor(right);
            if (exact(left) && exact(right)) {
                return decimal(left).divide(decimal(right), getMathContext());
            }
            return super.divide(left, right);
        }

        @Override
        public Object mod(Object left, Object right) {
            checkDivisor(right);
            return super.mod(left, right);
        }

        private static void checkDivisor(Object right) {
            BigDecimal d = null;
            if (right == null) {
                d = BigDecimal.ZERO;
            } else if (right instanceof Number) {
                try {
                    d = new BigDecimal(right.toString());
                } catch (NumberFormatException e) {
                    return;
                }
            } else if (right instanceof String) {
                try {
                    d = new BigDecimal(((String) right).trim());
                } catch (NumberFormatException e) {
                    return;
                }
            }
            if (d != null && d.signum() == 0) {
                throw new DivideByZero();
            }
        }

        private static boolean exact(Object v) {
            return v == null || v instanceof BigDecimal || v instanceof BigInteger || v instanceof Long
                    || v instanceof Integer || v instanceof Short || v instanceof Byte;
        }

        private static BigDecimal decimal(Object v) { return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString()); }
    }
}
