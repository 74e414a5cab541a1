// Stand-in for the host platform's plugin entry of a conversion rule.
package kd.bos.entity.botp;

public class CRPlugin {
    private String className;
    private boolean enabled;
    private int type;
    private int seq;

    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
}
