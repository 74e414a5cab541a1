// Stand-in for the host platform's main entity type: a head with its entries and sub-entries.
package kd.bos.entity;

import java.util.*;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MainEntityType extends EntityType {
    private String bizAppNumber;
    private String appId;

    public MainEntityType(String name, String displayName) { super(name, displayName); }

    public String getBizAppNumber() { return bizAppNumber; }
    public String getAppId() { return appId; }

    public void setApp(String appId, String bizAppNumber) {
        this.appId = appId;
        this.bizAppNumber = bizAppNumber;
    }

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collect(this, entities);
        return entities;
    }

    private static void collect(EntityType type, Map<String, EntityType> entities) {
        entities.put(type.getName(), type);
        for (IDataEntityProperty prop : type.getProperties().values()) {
            if (prop instanceof DynamicCollectionProperty) collect((EntityType) ((DynamicCollectionProperty) prop).getItemType(), entities);
        }
    }

    public IDataEntityProperty findProperty(String name) {
        return getAllEntities().values().stream().map(e -> e.getProperties().get(name)).filter(Objects::nonNull).findFirst().orElse(null);
    }
}
