// Stand-in for the host platform's field mapping of a conversion rule: a target field and how it gets its value.
package kd.bos.entity.botp;

public class FieldMapItem {
    private final String targetFieldKey;
    private final FieldConvertType fieldConvertType;
    private final String source;

    public FieldMapItem(String targetFieldKey, FieldConvertType fieldConvertType, String source) {
        this.targetFieldKey = targetFieldKey;
        this.fieldConvertType = fieldConvertType;
        this.source = source;
    }

    public String getTargetFieldKey() { return targetFieldKey; }
    public FieldConvertType getFieldConvertType() { return fieldConvertType; }
    public String getSourceFieldKey() { return fieldConvertType == FieldConvertType.SourceField ? source : null; }
    public String getFormula() { return fieldConvertType == FieldConvertType.Formula ? source : null; }
    public String getConstValue() { return fieldConvertType == FieldConvertType.Const ? source : null; }
}
