// Stand-in for the host platform's save service: assigns ids and keeps deep copies of saved bills in memory.
package kd.bos.servicehelper.operation;

import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.*;
import kd.bos.db.DB;

/**
 * Saves only into a static in-memory map keyed by entity name and normalized primary key, unlike
 * the platform, which writes to its database. Before storing a deep copy, fillIds gives new ids to
 * blank or zero primary keys, entry rows included.
 */
public class SaveServiceHelper {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();

    public static synchronized Object[] save(DynamicObject[] bills) {
        Object[] pks = new Object[bills.length];
        for (int i = 0; i < bills.length; i++) {
            fillIds(bills[i]);
            pks[i] = bills[i].getPkValue();
            STORE.computeIfAbsent(bills[i].getDataEntityType().getName(), k -> new LinkedHashMap<>())
                    .put(key(pks[i]), deepCopy(bills[i], bills[i].getDataEntityType()));
        }
        return pks;
    }

    public static synchronized void delete(String entityName, Object[] pks) {
        for (Object pk : pks) STORE.getOrDefault(entityName, new HashMap<>()).remove(key(pk));
    }

    public static synchronized void clear() { STORE.clear(); }

    public static synchronized Map<Object, DynamicObject> storedBills(String entityName) { return new LinkedHashMap<>(STORE.getOrDefault(entityName, Map.of())); }

    public static Object key(Object pk) {
        if (pk instanceof Number) return ((Number) pk).longValue();
        try {
            return pk instanceof String ? Long.valueOf(((String) pk).trim()) : pk;
        } catch (NumberFormatException e) {
            return pk;
        }
    }

    public static DynamicObject deepCopy(DynamicObject src, DynamicObjectType type) {
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty prop : type.getProperties().values()) {
            Object value = src.get(prop.getName());
            if (!(prop instanceof DynamicCollectionProperty)) {
                copy.set(prop.getName(), value);
            } else if (value instanceof List) {
                for (Object row : (List<?>) value) {
                    copy.getDynamicObjectCollection(prop.getName()).add(deepCopy((DynamicObject) row, ((DynamicCollectionProperty) prop).getItemType()));
                }
            }
        }
        return copy;
    }

    private static void fillIds(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        String pkName = type.getPrimaryKey() == null ? "id" : type.getPrimaryKey().getName();
        Object id = obj.get(pkName);
        if (id == null || id.toString().isBlank() || "0".equals(id.toString().trim())) obj.set(pkName, DB.genGlobalLongId());
        for (IDataEntityProperty prop : type.getProperties().values()) {
            if (prop instanceof DynamicCollectionProperty) obj.getDynamicObjectCollection(prop.getName()).forEach(SaveServiceHelper::fillIds);
        }
    }
}
