// Stand-in for the host platform's save service: assigns ids and keeps deep copies of saved bills in memory.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;

public class SaveServiceHelper {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();

    public static Object[] save(DynamicObject[] bills) {
        if (bills == null) {
            return new Object[0];
        }
        Object[] pks = new Object[bills.length];
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            String pkName = pkName(bill.getDataEntityType());
            if (isEmptyId(bill.get(pkName))) {
                bill.set(pkName, DB.genGlobalLongId());
            }
            fillRowIds(bill);
            pks[i] = bill.get(pkName);
            synchronized (STORE) {
                STORE.computeIfAbsent(bill.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                        .put(key(pks[i]), deepCopy(bill, bill.getDataEntityType()));
            }
        }
        return pks;
    }

    public static void delete(String entityName, Object[] pks) {
        synchronized (STORE) {
            Map<Object, DynamicObject> bills = STORE.get(entityName);
            if (bills != null && pks != null) {
                for (Object pk : pks) {
                    bills.remove(key(pk));
                }
            }
        }
    }

    public static void clear() {
        synchronized (STORE) {
            STORE.clear();
        }
    }

    // Read side for BusinessDataServiceHelper and ORM: the stored bills (not copies) of one entity, by pk.
    public static Map<Object, DynamicObject> storedBills(String entityName) {
        synchronized (STORE) {
            Map<Object, DynamicObject> bills = STORE.get(entityName);
            return bills == null ? Collections.emptyMap() : new LinkedHashMap<>(bills);
        }
    }

    public static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String) {
            try {
                return Long.valueOf(((String) pk).trim());
            } catch (NumberFormatException e) {
                return pk;
            }
        }
        return pk;
    }

    // Copies the values of every property declared by type, collections row by row.
    public static DynamicObject deepCopy(DynamicObject src, DynamicObjectType type) {
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty prop : type.getProperties().values()) {
            if (prop instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) prop).getItemType();
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(prop.getName());
                Object srcRows = src.get(prop.getName());
                if (srcRows instanceof List) {
                    for (Object row : (List<?>) srcRows) {
                        rows.add(deepCopy((DynamicObject) row, itemType));
                    }
                }
            } else {
                copy.set(prop.getName(), src.get(prop.getName()));
            }
        }
        return copy;
    }

    private static void fillRowIds(DynamicObject obj) {
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties().values()) {
            if (prop instanceof DynamicCollectionProperty) {
                for (DynamicObject row : new ArrayList<>(obj.getDynamicObjectCollection(prop.getName()))) {
                    String pkName = pkName(row.getDataEntityType());
                    if (isEmptyId(row.get(pkName))) {
                        row.set(pkName, DB.genGlobalLongId());
                    }
                    fillRowIds(row);
                }
            }
        }
    }

    private static String pkName(DynamicObjectType type) { return type.getPrimaryKey() == null ? "id" : type.getPrimaryKey().getName(); }

    private static boolean isEmptyId(Object id) {
        return id == null || (id instanceof Number && ((Number) id).longValue() == 0L)
                || (id instanceof String && (((String) id).trim().isEmpty() || "0".equals(((String) id).trim())));
    }
}
