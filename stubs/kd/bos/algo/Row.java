// Stand-in for the host platform's query result row.
package kd.bos.algo;

import java.util.Objects;

public interface Row {
    Object get(String field);

    default String getString(String field) { return Objects.toString(get(field), null); }
}
