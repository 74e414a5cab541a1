// Stand-in for the host platform's query filter: one comparison plus chained AND/OR filters, testable in memory.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class QFilter {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true);
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"AND", filter});
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"OR", filter});
        }
        return this;
    }

    public String getProperty() { return property; }

    // AND binds tighter than OR; every term is evaluated (no short-circuit), so each property gets read.
    public boolean test(Function<String, Object> valueOf) {
        boolean result = false;
        boolean group = testSelf(valueOf);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(valueOf);
            if ("OR".equals(nest[0])) {
                result |= group;
                group = next;
            } else {
                group &= next;
            }
        }
        return result | group;
    }

    private boolean testSelf(Function<String, Object> valueOf) {
        Object actual = valueOf.apply(property);
        switch (cp) {
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return !(actual == null || "".equals(actual));
            case "in":
                return actual != null && toList(value).stream().anyMatch(v -> compare(actual, v) == 0);
            case "not in":
                return actual != null && toList(value).stream().noneMatch(v -> compare(actual, v) == 0);
            case "like":
                return actual != null && value != null && likePattern(value.toString()).matcher(actual.toString()).matches();
            case "not like":
                return actual != null && value != null && !likePattern(value.toString()).matcher(actual.toString()).matches();
            default:
                break;
        }
        if (actual == null || value == null) {
            return "=".equals(cp) && actual == null && value == null;
        }
        int c = compare(actual, value);
        switch (cp) {
            case "=":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("Unsupported compare operator: " + cp);
        }
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        BigDecimal x = toNumber(a, b);
        BigDecimal y = toNumber(b, a);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a.equals(b)) {
            return 0;
        }
        return a.toString().compareTo(b.toString());
    }

    // A number for numeric values, or for numeric text compared with a number; else null.
    private static BigDecimal toNumber(Object v, Object other) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        if (v instanceof Boolean && other instanceof Number) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof String && (other instanceof Number || other instanceof Date)) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static List<Object> toList(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else if (v != null) {
            list.add(v);
        }
        return list;
    }

    private static Pattern likePattern(String like) {
        StringBuilder sb = new StringBuilder();
        for (char ch : like.toCharArray()) {
            if (ch == '%') {
                sb.append(".*");
            } else if (ch == '_') {
                sb.append('.');
            } else {
                sb.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(sb.toString(), Pattern.DOTALL);
    }

    public String toSerializedString() {
        try {
            return MAPPER.writeValueAsString(toMap());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("property", property);
        map.put("cp", cp);
        map.put("value", plain(value));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object[] nest : nests) {
            Map<String, Object> n = new LinkedHashMap<>();
            n.put("logic", nest[0]);
            n.put("filter", ((QFilter) nest[1]).toMap());
            list.add(n);
        }
        map.put("nests", list);
        return map;
    }

    private static Object plain(Object v) {
        if (v == null || v instanceof Number || v instanceof String || v instanceof Boolean) {
            return v;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Collection || v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (Object item : toList(v)) {
                list.add(plain(item));
            }
            return list;
        }
        return v.toString();
    }

    @SuppressWarnings("unchecked")
    public static QFilter fromSerializedString(String text) {
        try {
            return fromMap(MAPPER.readValue(text, Map.class));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static QFilter fromMap(Map<String, Object> map) {
        QFilter filter = new QFilter((String) map.get("property"), (String) map.get("cp"), map.get("value"));
        Object nests = map.get("nests");
        for (Object item : nests == null ? Collections.emptyList() : (List<Object>) nests) {
            Map<String, Object> n = (Map<String, Object>) item;
            QFilter child = fromMap((Map<String, Object>) n.get("filter"));
            if ("OR".equals(n.get("logic"))) {
                filter.or(child);
            } else {
                filter.and(child);
            }
        }
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!cp.startsWith("is ")) {
            sb.append(' ').append(value instanceof String ? "'" + value + "'" : plain(value));
        }
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
