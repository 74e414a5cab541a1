// Stand-in for the host platform's selected list row: a bill id and, for entry rows, the entry row id.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final Object entryPrimaryKeyValue;
    private final String entryEntityKey;

    public ListSelectedRow(Object primaryKeyValue) { this(primaryKeyValue, null, null); }

    public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue, String entryEntityKey) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
        this.entryEntityKey = entryEntityKey;
    }

    public Object getPrimaryKeyValue() { return primaryKeyValue; }
    public Object getEntryPrimaryKeyValue() { return entryPrimaryKeyValue; }
    public String getEntryEntityKey() { return entryEntityKey; }
}
