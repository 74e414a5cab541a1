// Stand-in for the host platform's query filter: one comparison plus chained AND/OR filters, testable in memory.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.*;
import java.util.function.Function;
import java.util.regex.Pattern;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.*;

public class QFilter {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter and(QFilter filter) { return nest("AND", filter); }
    public QFilter or(QFilter filter) { return nest("OR", filter); }

    private QFilter nest(String logic, QFilter filter) {
        if (filter != null) nests.add(new Object[] {logic, filter});
        return this;
    }

    public boolean test(Function<String, Object> valueOf) {
        boolean result = false, group = testSelf(valueOf);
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
            case "is not null":
                return (actual == null || "".equals(actual)) == cp.equals("is null");
            case "in":
            case "not in":
                Collection<?> list = value instanceof Collection ? (Collection<?>) value : List.of(value);
                return actual != null && list.stream().anyMatch(v -> compare(actual, v) == 0) == cp.equals("in");
            case "like":
            case "not like":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return actual != null && value != null && Pattern.compile(regex, Pattern.DOTALL).matcher(actual.toString()).matches() == cp.equals("like");
            default:
                break;
        }
        if (actual == null || value == null) return "=".equals(cp) && actual == value;
        int c = compare(actual, value);
        switch (cp) {
            case "=": return c == 0;
            case "!=":
            case "<>": return c != 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            default: throw new IllegalArgumentException("Unsupported compare operator: " + cp);
        }
    }

    private static int compare(Object a, Object b) {
        BigDecimal x = toNumber(a, b), y = toNumber(b, a);
        if (x != null && y != null) return x.compareTo(y);
        return a.equals(b) ? 0 : a.toString().compareTo(String.valueOf(b));
    }

    private static BigDecimal toNumber(Object v, Object other) {
        if (v instanceof Date) return BigDecimal.valueOf(((Date) v).getTime());
        if (v instanceof Number || v instanceof String && (other instanceof Number || other instanceof Date)) {
            try {
                return new BigDecimal(v.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public String toSerializedString() { return toNode().toString(); }

    public static QFilter fromSerializedString(String text) {
        try {
            return fromNode(MAPPER.readTree(text));
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static QFilter fromNode(com.fasterxml.jackson.databind.JsonNode node) {
        Object value = MAPPER.convertValue(node.get("value"), Object.class);
        QFilter filter = new QFilter(node.get("property").asText(), node.get("cp").asText(), value);
        for (com.fasterxml.jackson.databind.JsonNode nest : node.get("nests")) filter.nest(nest.get("logic").asText(), fromNode(nest.get("filter")));
        return filter;
    }

    private ObjectNode toNode() {
        ObjectNode node = MAPPER.createObjectNode().put("property", property).put("cp", cp);
        node.set("value", MAPPER.valueToTree(value));
        ArrayNode list = node.putArray("nests");
        for (Object[] nest : nests) list.addObject().put("logic", (String) nest[0]).set("filter", ((QFilter) nest[1]).toNode());
        return node;
    }
}
