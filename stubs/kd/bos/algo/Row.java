// Stand-in for the host platform's query result row.
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {
    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    BigDecimal getBigDecimal(String field);
}
