// Stand-in for the host platform's filter builder: turns filter-grid rows into a QFilter, a JEXL condition and a description.
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.util.*;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final MainEntityType mainType;
    private final FilterCondition cond;
    private final List<Object> tokens = new ArrayList<>();
    private int pos;
    private QFilter qFilter;
    private String script = "";
    private String description = "";

    public FilterBuilder(MainEntityType mainType, FilterCondition cond) {
        this.mainType = mainType;
        this.cond = cond;
    }

    public void setTimeService(TimeService timeService) {}
    public void setUserService(UserService userService) {}
    public QFilter getQFilter() { return qFilter; }
    public String[] buildFilterScript() { return new String[] {script, description}; }

    public void buildFilter(boolean flag) {
        List<SimpleFilterRow> rows = new ArrayList<>();
        for (SimpleFilterRow row : cond.getFilterRow()) {
            if (row.getFieldName() != null && !row.getFieldName().isBlank()) rows.add(row);
        }
        StringBuilder s = new StringBuilder(), d = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            String left = row.getLeftBracket().replaceAll("[^(]", ""), right = row.getRightBracket().replaceAll("[^)]", "");
            left.chars().forEach(c -> tokens.add("("));
            tokens.add(row);
            right.chars().forEach(c -> tokens.add(")"));
            s.append(left).append(leafScript(row)).append(right);
            d.append(left).append(leafDescription(row)).append(right);
            if (i < rows.size() - 1) {
                String logic = row.getLogic().trim();
                boolean or = "1".equals(logic) || "or".equalsIgnoreCase(logic);
                tokens.add(or ? "OR" : "AND");
                s.append(or ? " || " : " && ");
                d.append(or ? " OR " : " AND ");
            }
        }
        script = s.toString();
        description = d.toString();
        if (rows.isEmpty()) return;
        for (List<SimpleFilterRow> all : parseOr()) {
            QFilter q = null;
            for (SimpleFilterRow row : all) q = q == null ? leafFilter(row) : q.and(leafFilter(row));
            qFilter = qFilter == null ? q : qFilter.or(q);
        }
    }

    private List<List<SimpleFilterRow>> parseOr() {
        List<List<SimpleFilterRow>> dnf = parseAnd();
        while (pos < tokens.size() && "OR".equals(tokens.get(pos))) {
            pos++;
            dnf.addAll(parseAnd());
        }
        return dnf;
    }

    private List<List<SimpleFilterRow>> parseAnd() {
        List<List<SimpleFilterRow>> dnf = parseFactor();
        while (pos < tokens.size() && "AND".equals(tokens.get(pos))) {
            pos++;
            List<List<SimpleFilterRow>> right = parseFactor(), product = new ArrayList<>();
            for (List<SimpleFilterRow> l : dnf) {
                for (List<SimpleFilterRow> r : right) {
                    List<SimpleFilterRow> both = new ArrayList<>(l);
                    both.addAll(r);
                    product.add(both);
                }
            }
            dnf = product;
        }
        return dnf;
    }

    private List<List<SimpleFilterRow>> parseFactor() {
        Object token = tokens.get(pos++);
        if (token instanceof SimpleFilterRow) return new ArrayList<>(List.of(List.of((SimpleFilterRow) token)));
        List<List<SimpleFilterRow>> dnf = parseOr();
        pos++;
        return dnf;
    }

    private QFilter leafFilter(SimpleFilterRow row) {
        String field = row.getFieldName().trim(), cp = compareType(row);
        if (cp.startsWith("is ")) return new QFilter(field, cp, null);
        return new QFilter(field, cp, cp.endsWith("in") ? values(field, row.getValue()) : value(field, likeText(cp, row.getValue())));
    }

    private static String compareType(SimpleFilterRow row) {
        String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase().replaceAll("\\s+", " ");
        return "==".equals(cp) ? "=" : "<>".equals(cp) ? "!=" : cp;
    }

    private static String likeText(String cp, String value) {
        boolean contains = cp.endsWith("like") && value != null && value.indexOf('%') < 0 && value.indexOf('_') < 0;
        return contains ? "%" + value + "%" : value;
    }

    private Object value(String field, String text) {
        IDataEntityProperty prop = mainType.findProperty(field.substring(field.lastIndexOf('.') + 1));
        if (text != null && prop != null && Number.class.isAssignableFrom(prop.getPropertyType())) {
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
        for (String item : text == null ? new String[0] : text.split(",")) {
            if (!item.isBlank()) list.add(value(field, item.trim()));
        }
        return list;
    }

    private String leafScript(SimpleFilterRow row) {
        String field = row.getFieldName().trim(), cp = compareType(row);
        if (cp.startsWith("is ")) return field + (cp.contains("not") ? " != null" : " == null");
        if (cp.endsWith("in") || cp.endsWith("like")) {
            StringJoiner items = new StringJoiner(", ", "[", "]");
            values(field, row.getValue()).forEach(v -> items.add(literal(v)));
            String target = cp.endsWith("in") ? items.toString() : literal(likeRegex(likeText(cp, row.getValue())));
            return (cp.startsWith("not") ? "!" : "") + "(" + field + " =~ " + target + ")";
        }
        return field + " " + ("=".equals(cp) ? "==" : cp) + " " + literal(value(field, row.getValue()));
    }

    private static String leafDescription(SimpleFilterRow row) {
        String cp = compareType(row), text = row.getFieldName().trim() + " " + cp;
        if (cp.startsWith("is ")) return text;
        return text + " " + (cp.endsWith("in") ? "(" + Objects.toString(row.getValue(), "") + ")" : row.getValue());
    }

    private static String likeRegex(String like) {
        StringBuilder sb = new StringBuilder();
        for (char ch : Objects.toString(like, "").toCharArray()) {
            sb.append(ch == '%' ? ".*" : ch == '_' ? "." : Character.isLetterOrDigit(ch) || ch > 127 ? String.valueOf(ch) : "\\" + ch);
        }
        return sb.toString();
    }

    private static String literal(Object v) {
        if (v == null || v instanceof BigDecimal) return v == null ? "null" : ((BigDecimal) v).toPlainString();
        return "'" + v.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
