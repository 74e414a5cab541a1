// Stand-in for the host platform's entry (row collection) type of a bill.
package kd.bos.entity;

public class EntryType extends EntityType {
    private boolean mustInput;

    public EntryType(String name, String displayName) { super(name, displayName); }

    public boolean isMustIuput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
}
