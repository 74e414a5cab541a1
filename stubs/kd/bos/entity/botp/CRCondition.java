// Stand-in for the host platform's rule condition: a filter grid, an expression and a description.
package kd.bos.entity.botp;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;

public class CRCondition {
    private FilterCondition filterCondition;
    private String expression;
    private LocaleString description = new LocaleString(null);
    private boolean enabled = true;

    public FilterCondition getFilterCondition() { return filterCondition; }
    public void setFilterCondition(FilterCondition filterCondition) { this.filterCondition = filterCondition; }
    public String getExpression() { return expression; }
    public void setExpression(String expression) { this.expression = expression; }
    public LocaleString getDescription() { return description; }
    public void setDescription(LocaleString description) { this.description = description; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
