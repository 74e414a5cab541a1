// Stand-in for the host platform's business-rule entry of a conversion rule.
package kd.bos.entity.botp;

public class CRBizRuleElement {
    private final String actionId;
    private final String runActionClass;
    private final int seq;
    private boolean enabled = true;

    public CRBizRuleElement(String actionId, String runActionClass, int seq) {
        this.actionId = actionId;
        this.runActionClass = runActionClass;
        this.seq = seq;
    }

    public String getActionId() { return actionId; }
    public String getRunActionClass() { return runActionClass; }
    public int getSeq() { return seq; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
