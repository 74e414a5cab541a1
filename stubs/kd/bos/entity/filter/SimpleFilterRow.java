// Stand-in for the host platform's filter grid row: brackets, field, operator, value and the logic joining it to the next row.
package kd.bos.entity.filter;

public class SimpleFilterRow {
    private String leftBracket = "";
    private String fieldName;
    private String compareType;
    private String value;
    private String rightBracket = "";
    private String logic = "AND";

    public SimpleFilterRow() {}

    public SimpleFilterRow(String fieldName, String compareType, String value) {
        this.fieldName = fieldName;
        this.compareType = compareType;
        this.value = value;
    }

    public String getLeftBracket() { return leftBracket; }
    public void setLeftBracket(String leftBracket) { this.leftBracket = leftBracket == null ? "" : leftBracket; }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getCompareType() { return compareType; }
    public void setCompareType(String compareType) { this.compareType = compareType; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getRightBracket() { return rightBracket; }
    public void setRightBracket(String rightBracket) { this.rightBracket = rightBracket == null ? "" : rightBracket; }
    public String getLogic() { return logic; }
    public void setLogic(String logic) { this.logic = logic == null ? "AND" : logic; }
}
