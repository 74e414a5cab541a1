// Stand-in for the host platform's ORM query: selects fields of the bills kept by SaveServiceHelper.
package kd.bos.orm;

import java.util.*;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.*;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ORM {
    public static ORM create() { return new ORM(); }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
        List<Map<String, Object>> result = new ArrayList<>();
        if (mainType == null) return new DataSet(result);
        Map<String, String> select = new LinkedHashMap<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            select.put(parts[parts.length - 1], parts[0]);
        }
        Set<String> fields = new LinkedHashSet<>(select.values());
        for (QFilter f : filters) {
            f.test(name -> {
                fields.add(name);
                return null;
            });
        }
        List<String> path = new ArrayList<>();
        for (String field : fields) {
            List<String> p = new ArrayList<>();
            for (DynamicObjectType t = owner(mainType, field); t.getParent() != null; t = t.getParent()) p.add(0, t.getName());
            if (p.size() > path.size()) path = p;
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject bill : SaveServiceHelper.storedBills(entityName).values()) collectRows(bill, path, 0, rows);
        for (DynamicObject row : rows) {
            boolean ok = true;
            for (QFilter f : filters) ok &= f.test(name -> read(mainType, row, name));
            if (ok) {
                Map<String, Object> values = new LinkedHashMap<>();
                select.forEach((alias, field) -> values.put(alias, read(mainType, row, field)));
                result.add(values);
            }
        }
        return new DataSet(result);
    }

    private static DynamicObjectType owner(MainEntityType mainType, String field) {
        String first = field.split("\\.")[0];
        EntityType entity = mainType.getAllEntities().get(first);
        if (entity != null && field.contains(".")) return entity;
        IDataEntityProperty prop = "id".equals(first) ? null : mainType.findProperty(first);
        return prop == null ? mainType : (DynamicObjectType) prop.getParent();
    }

    private static Object read(MainEntityType mainType, DynamicObject row, String field) {
        String entity = owner(mainType, field).getName();
        List<String> path = new ArrayList<>(Arrays.asList(field.split("\\.")));
        if (path.size() > 1 && path.get(0).equals(entity)) path.remove(0);
        DynamicObject obj = row;
        while (obj != null && !obj.getDataEntityType().getName().equals(entity)) obj = (DynamicObject) obj.getParent();
        Object value = obj;
        for (String part : path) {
            if (!(value instanceof DynamicObject)) return null;
            value = "id".equals(part) ? ((DynamicObject) value).getPkValue() : ((DynamicObject) value).get(part);
        }
        return value;
    }

    private static void collectRows(DynamicObject obj, List<String> path, int level, List<DynamicObject> out) {
        if (level == path.size()) {
            out.add(obj);
        } else {
            for (DynamicObject child : obj.getDynamicObjectCollection(path.get(level))) collectRows(child, path, level + 1, out);
        }
    }
}
