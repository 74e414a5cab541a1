// Stand-in for the host platform's ORM query: selects fields of the bills kept by SaveServiceHelper.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ORM {
    public static ORM create() { return new ORM(); }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
        Collection<DynamicObject> bills = SaveServiceHelper.storedBills(entityName).values();
        List<Map<String, Object>> result = new ArrayList<>();
        if (mainType == null || bills.isEmpty()) {
            return new DataSet(result);
        }
        Map<String, EntityType> entities = mainType.getAllEntities();
        Map<String, String> select = new LinkedHashMap<>();
        for (String item : (selectFields == null ? "" : selectFields).split(",")) {
            String field = item.trim();
            if (field.isEmpty()) {
                continue;
            }
            String[] parts = field.split("(?i)\\s+as\\s+");
            select.put(parts.length > 1 ? parts[1].trim() : field, parts[0].trim());
        }
        List<QFilter> filterList = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    filterList.add(f);
                }
            }
        }
        // QFilter.test reads every property it names, so a recording pass lists the filter fields.
        Set<String> fields = new LinkedHashSet<>(select.values());
        for (QFilter f : filterList) {
            f.test(name -> {
                fields.add(name);
                return null;
            });
        }
        EntityType deepest = mainType;
        for (String field : fields) {
            EntityType owner = entities.get(owner(mainType, entities, field));
            if (owner != null && depth(owner) > depth(deepest)) {
                deepest = owner;
            }
        }
        List<DynamicObject> candidates = new ArrayList<>();
        for (DynamicObject bill : bills) {
            collectRows(bill, pathTo(deepest), 1, candidates);
        }
        for (DynamicObject row : candidates) {
            boolean ok = true;
            for (QFilter f : filterList) {
                ok &= f.test(name -> read(mainType, entities, row, name));
            }
            if (ok) {
                Map<String, Object> values = new LinkedHashMap<>();
                select.forEach((alias, field) -> values.put(alias, read(mainType, entities, row, field)));
                result.add(values);
            }
        }
        return new DataSet(result);
    }

    private static String owner(MainEntityType mainType, Map<String, EntityType> entities, String field) {
        String[] parts = field.split("\\.");
        if (parts.length > 1 && entities.containsKey(parts[0])) {
            return parts[0];
        }
        IDataEntityProperty prop = "id".equals(parts[0]) ? null : mainType.findProperty(parts[0]);
        return prop == null || prop.getParent() == null ? mainType.getName() : prop.getParent().getName();
    }

    private static Object read(MainEntityType mainType, Map<String, EntityType> entities, DynamicObject row, String field) {
        String entity = owner(mainType, entities, field);
        List<String> path = new ArrayList<>(Arrays.asList(field.split("\\.")));
        if (path.size() > 1 && path.get(0).equals(entity)) {
            path.remove(0);
        }
        DynamicObject obj = row;
        while (obj != null && !obj.getDataEntityType().getName().equals(entity)) {
            obj = obj.getParent() instanceof DynamicObject ? (DynamicObject) obj.getParent() : null;
        }
        Object value = obj;
        for (String part : path) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            DynamicObject current = (DynamicObject) value;
            value = "id".equals(part) && current.getDataEntityType().getPrimaryKey() != null ? current.getPkValue()
                    : current.get(part);
        }
        return value;
    }

    private static int depth(DynamicObjectType type) {
        int depth = 0;
        for (DynamicObjectType t = type.getParent(); t != null; t = t.getParent()) {
            depth++;
        }
        return depth;
    }

    private static List<DynamicObjectType> pathTo(DynamicObjectType type) {
        List<DynamicObjectType> path = new ArrayList<>();
        for (DynamicObjectType t = type; t != null; t = t.getParent()) {
            path.add(0, t);
        }
        return path;
    }

    private static void collectRows(DynamicObject obj, List<DynamicObjectType> path, int level, List<DynamicObject> out) {
        if (level >= path.size()) {
            out.add(obj);
            return;
        }
        String childName = path.get(level).getName();
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties().values()) {
            if (prop instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) prop).getItemType().getName().equals(childName)) {
                for (DynamicObject child : obj.getDynamicObjectCollection(prop.getName())) {
                    collectRows(child, path, level + 1, out);
                }
            }
        }
    }
}
