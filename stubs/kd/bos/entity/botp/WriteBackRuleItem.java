// Stand-in for the host platform's write-back rule item: a target formula written onto one source field.
package kd.bos.entity.botp;

public class WriteBackRuleItem {
    private final String targetFormula;
    private final String sourceField;
    private final WriteBackType writeBackType;

    public WriteBackRuleItem(String targetFormula, String sourceField, WriteBackType writeBackType) {
        this.targetFormula = targetFormula;
        this.sourceField = sourceField;
        this.writeBackType = writeBackType;
    }

    public String getTargetFormula() { return targetFormula; }
    public String getSourceField() { return sourceField; }
    public WriteBackType getWriteBackType() { return writeBackType; }
}
