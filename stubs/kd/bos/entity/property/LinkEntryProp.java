// Stand-in for the host platform's link entry property.
package kd.bos.entity.property;

import kd.bos.entity.LinkEntryType;

public class LinkEntryProp extends EntryProp {
    public LinkEntryProp(String name, LinkEntryType itemType) { super(name, itemType); }
}
