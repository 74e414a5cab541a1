// Stand-in for the host platform's filter condition: the rows of a filter grid.
package kd.bos.entity.filter;

import java.util.*;

public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() { return filterRow; }
    public void setFilterRow(List<SimpleFilterRow> filterRow) { this.filterRow = filterRow == null ? new ArrayList<>() : filterRow; }
}
