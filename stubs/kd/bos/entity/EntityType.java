// Stand-in for the host platform's entity type (bill head, entry or sub-entry) with a display name.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.*;

public class EntityType extends DynamicObjectType {
    private LocaleString displayName;

    public EntityType(String name, String displayName) {
        super(name);
        this.displayName = new LocaleString(displayName);
    }

    public LocaleString getDisplayName() { return displayName; }

    public <T extends EntryType> T addEntry(T entryType) {
        entryType.setParent(this);
        addProperty(entryType instanceof LinkEntryType ? new LinkEntryProp(entryType.getName(), (LinkEntryType) entryType)
                : new EntryProp(entryType.getName(), entryType));
        return entryType;
    }
}
