// Stand-in for the host platform's filter builder: turns filter-grid rows into a QFilter, a JEXL condition and a description.
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final MainEntityType mainType;
    private final FilterCondition cond;
    private TimeService timeService;
    private UserService userService;
    private QFilter qFilter;
    private String script = "";
    private String description = "";

    public FilterBuilder(MainEntityType mainType, FilterCondition cond) {
        this.mainType = mainType;
        this.cond = cond;
    }

    public void setTimeService(TimeService timeService) { this.timeService = timeService; }
    public void setUserService(UserService userService) { this.userService = userService; }

    public void buildFilter(boolean flag) {
        Node root = parse();
        qFilter = root == null ? null : toQFilter(root);
        script = root == null ? "" : text(root, true);
        description = root == null ? "" : text(root, false);
    }

    public QFilter getQFilter() { return qFilter; }
    public String[] buildFilterScript() { return new String[] {script, description}; }

    private static final class Node {
        final String op;
        final SimpleFilterRow row;
        final List<Node> children = new ArrayList<>();

        Node(String op, SimpleFilterRow row) {
            this.op = op;
            this.row = row;
        }
    }

    // Tokens: "(" and ")" from the bracket texts, the rows, and each row's logic joining it to the next row.
    private Node parse() {
        List<Object> tokens = new ArrayList<>();
        List<SimpleFilterRow> rows = new ArrayList<>();
        for (SimpleFilterRow row : cond == null ? new ArrayList<SimpleFilterRow>() : cond.getFilterRow()) {
            if (row != null && row.getFieldName() != null && !row.getFieldName().trim().isEmpty()) {
                rows.add(row);
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            for (char ch : row.getLeftBracket().toCharArray()) {
                if (ch == '(') {
                    tokens.add("(");
                }
            }
            tokens.add(row);
            for (char ch : row.getRightBracket().toCharArray()) {
                if (ch == ')') {
                    tokens.add(")");
                }
            }
            if (i < rows.size() - 1) {
                String logic = row.getLogic() == null ? "" : row.getLogic().trim();
                boolean or = logic.equals(String.valueOf(LogicOperate.OR.getValue())) || logic.equalsIgnoreCase(LogicOperate.OR.name());
                tokens.add(or ? "OR" : "AND");
            }
        }
        if (rows.isEmpty()) {
            return null;
        }
        int[] pos = {0};
        Node root = null;
        while (pos[0] < tokens.size()) {
            Node part = parseOr(tokens, pos);
            root = root == null ? part : join("AND", root, part);
            if (pos[0] < tokens.size()) {
                pos[0]++; // stray ")" or operator: skip it
            }
        }
        return root;
    }

    private Node parseOr(List<Object> tokens, int[] pos) {
        Node node = parseAnd(tokens, pos);
        while (pos[0] < tokens.size() && "OR".equals(tokens.get(pos[0]))) {
            pos[0]++;
            node = join("OR", node, parseAnd(tokens, pos));
        }
        return node;
    }

    private Node parseAnd(List<Object> tokens, int[] pos) {
        Node node = parseFactor(tokens, pos);
        while (pos[0] < tokens.size() && "AND".equals(tokens.get(pos[0]))) {
            pos[0]++;
            node = join("AND", node, parseFactor(tokens, pos));
        }
        return node;
    }

    private Node parseFactor(List<Object> tokens, int[] pos) {
        if (pos[0] >= tokens.size()) {
            return null;
        }
        Object token = tokens.get(pos[0]);
        if ("(".equals(token)) {
            pos[0]++;
            Node node = parseOr(tokens, pos);
            if (pos[0] < tokens.size() && ")".equals(tokens.get(pos[0]))) {
                pos[0]++;
            }
            return node;
        }
        if (token instanceof SimpleFilterRow) {
            pos[0]++;
            return new Node("LEAF", (SimpleFilterRow) token);
        }
        return null;
    }

    // Joins two nodes, flattening children of the same operator; null parts are dropped.
    private static Node join(String op, Node left, Node right) {
        if (left == null || right == null) {
            return left == null ? right : left;
        }
        Node node = new Node(op, null);
        for (Node part : new Node[] {left, right}) {
            if (op.equals(part.op)) {
                node.children.addAll(part.children);
            } else {
                node.children.add(part);
            }
        }
        return node;
    }

    // QFilter chains bind AND tighter than OR and test nested filters as groups. An AND whose
    // children are all OR groups is spread over the first group's alternatives.
    private QFilter toQFilter(Node node) {
        if ("LEAF".equals(node.op)) {
            return leafFilter(node.row);
        }
        if ("OR".equals(node.op)) {
            QFilter q = toQFilter(node.children.get(0));
            for (int i = 1; i < node.children.size(); i++) {
                q.or(toQFilter(node.children.get(i)));
            }
            return q;
        }
        List<Node> parts = new ArrayList<>(node.children);
        int head = -1;
        for (int i = 0; i < parts.size() && head < 0; i++) {
            head = "OR".equals(parts.get(i).op) ? -1 : i;
        }
        if (head >= 0) {
            QFilter q = toQFilter(parts.remove(head));
            for (Node part : parts) {
                q.and(toQFilter(part));
            }
            return q;
        }
        Node first = parts.remove(0);
        QFilter result = null;
        for (Node alternative : first.children) {
            QFilter q = toQFilter(alternative);
            for (Node part : parts) {
                q.and(toQFilter(part));
            }
            result = result == null ? q : result.or(q);
        }
        return result;
    }

    private QFilter leafFilter(SimpleFilterRow row) {
        String field = row.getFieldName().trim();
        String cp = compareType(row);
        if (cp.startsWith("is ")) {
            return new QFilter(field, cp, null);
        }
        return new QFilter(field, cp, cp.endsWith("in") ? values(field, row.getValue()) : value(field, likeText(cp, row.getValue())));
    }

    private static String compareType(SimpleFilterRow row) {
        String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase().replaceAll("\\s+", " ");
        return "==".equals(cp) ? "=" : "<>".equals(cp) ? "!=" : cp;
    }

    // A like value without wildcards means "contains".
    private static String likeText(String cp, String value) {
        if (cp.endsWith("like") && value != null && value.indexOf('%') < 0 && value.indexOf('_') < 0) {
            return "%" + value + "%";
        }
        return value;
    }

    private Object value(String field, String text) {
        if (text == null) {
            return null;
        }
        Class<?> type = propertyType(field);
        if (type == Long.class || type == long.class || type == Integer.class || type == int.class
                || type == BigDecimal.class || type == BigInteger.class || type == Short.class) {
            try {
                return new BigDecimal(text.trim());
            } catch (NumberFormatException e) {
                return text;
            }
        }
        return text;
    }

    private List<Object> values(String field, String text) {
        List<Object> list = new ArrayList<>();
        if (text != null) {
            for (String item : text.split(",")) {
                if (!item.trim().isEmpty()) {
                    list.add(value(field, item.trim()));
                }
            }
        }
        return list;
    }

    private Class<?> propertyType(String field) {
        IDataEntityProperty prop = mainType == null ? null : mainType.findProperty(field);
        if (prop == null && mainType != null && field.contains(".")) {
            prop = mainType.findProperty(field.substring(field.lastIndexOf('.') + 1));
        }
        return prop == null ? null : prop.getPropertyType();
    }

    // script: a JEXL condition over the field keys; otherwise a readable description.
    private String text(Node node, boolean script) {
        if ("LEAF".equals(node.op)) {
            return script ? leafScript(node.row) : leafDescription(node.row);
        }
        String sep = "OR".equals(node.op) ? (script ? " || " : " OR ") : (script ? " && " : " AND ");
        List<String> parts = new ArrayList<>();
        for (Node child : node.children) {
            String part = text(child, script);
            parts.add("AND".equals(node.op) && "OR".equals(child.op) ? "(" + part + ")" : part);
        }
        return String.join(sep, parts);
    }

    private String leafScript(SimpleFilterRow row) {
        String field = row.getFieldName().trim();
        String cp = compareType(row);
        switch (cp) {
            case "is null":
                return field + " == null";
            case "is not null":
                return field + " != null";
            case "in":
            case "not in": {
                List<String> items = new ArrayList<>();
                for (Object v : values(field, row.getValue())) {
                    items.add(literal(v));
                }
                return ("in".equals(cp) ? "" : "!") + "(" + field + " =~ [" + String.join(", ", items) + "])";
            }
            case "like":
            case "not like":
                return ("like".equals(cp) ? "" : "!") + "(" + field + " =~ " + literal(likeRegex(likeText(cp, row.getValue()))) + ")";
            case "=":
                return field + " == " + literal(value(field, row.getValue()));
            default:
                return field + " " + cp + " " + literal(value(field, row.getValue()));
        }
    }

    private String leafDescription(SimpleFilterRow row) {
        String cp = compareType(row);
        String text = row.getFieldName().trim() + " " + cp;
        if (cp.startsWith("is ")) {
            return text;
        }
        return text + " " + (cp.endsWith("in") ? "(" + (row.getValue() == null ? "" : row.getValue()) + ")" : row.getValue());
    }

    private static String likeRegex(String like) {
        StringBuilder sb = new StringBuilder();
        for (char ch : (like == null ? "" : like).toCharArray()) {
            if (ch == '%') {
                sb.append(".*");
            } else if (ch == '_') {
                sb.append('.');
            } else if (Character.isLetterOrDigit(ch) || ch > 127) {
                sb.append(ch);
            } else {
                sb.append('\\').append(ch);
            }
        }
        return sb.toString();
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return "'" + v.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
