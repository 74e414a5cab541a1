// Stand-in for the host platform's query result set: rows held in memory, read once.
package kd.bos.algo;

import java.util.*;

public class DataSet implements AutoCloseable, Iterator<Row> {
    private final Iterator<Map<String, Object>> rows;

    public DataSet(List<Map<String, Object>> rows) { this.rows = rows.iterator(); }

    @Override
    public boolean hasNext() { return rows.hasNext(); }

    @Override
    public Row next() { return new MapRow(rows.next()); }

    @Override
    public void close() {}

    private record MapRow(Map<String, Object> values) implements Row {
        public Object get(String field) { return values.get(field); }
        public String toString() { return values.toString(); }
    }
}
