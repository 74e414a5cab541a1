// Stand-in for the host platform's query result set: rows held in memory, read once.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class DataSet implements AutoCloseable, Iterator<Row> {
    private final List<Map<String, Object>> rows;
    private int index;

    public DataSet(List<Map<String, Object>> rows) { this.rows = rows == null ? new ArrayList<>() : rows; }

    @Override
    public boolean hasNext() { return index < rows.size(); }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MapRow(rows.get(index++));
    }

    @Override
    public void close() { index = rows.size(); }

    public static class MapRow implements Row {
        private final Map<String, Object> values;

        public MapRow(Map<String, Object> values) { this.values = new LinkedHashMap<>(values); }

        @Override
        public Object get(String field) { return values.get(field); }

        @Override
        public String getString(String field) {
            Object v = values.get(field);
            return v == null ? null : v.toString();
        }

        @Override
        public Long getLong(String field) {
            Object v = values.get(field);
            if (v == null) {
                return null;
            }
            return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object v = values.get(field);
            if (v == null) {
                return null;
            }
            return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
        }

        @Override
        public String toString() { return values.toString(); }
    }
}
