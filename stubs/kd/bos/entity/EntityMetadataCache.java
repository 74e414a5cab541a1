// Stand-in for the host platform's metadata cache: entity types the host registers.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) { return TYPES.get(name); }

    public static void register(MainEntityType type) { TYPES.put(type.getName(), type); }
}
