// Stand-in for the host platform's stored multi-language value.
package kd.bos.dataentity.entity;

public class OrmLocaleValue {
    private final String defaultItem;

    public OrmLocaleValue(String defaultItem) { this.defaultItem = defaultItem; }
    public String getDefaultItem() { return defaultItem; }
}
