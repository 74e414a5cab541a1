// Stand-in for the host platform's link entry type: the rows that tie a target row to its source rows.
package kd.bos.entity;

import kd.bos.entity.property.LongProp;

public class LinkEntryType extends EntryType {
    public LinkEntryType(String name, String displayName) {
        super(name, displayName);
        setPrimaryKey(new LongProp("id"));
        addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty("seq", Integer.class));
        addProperty(new LongProp("stableid"));
        addProperty(new LongProp("sbillid"));
        addProperty(new LongProp("sid"));
    }
}
