// Stand-in for the host platform's extended data entity set: rows of bills indexed by entity key.
package kd.bos.entity;

import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.*;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> entities = new LinkedHashMap<>();

    public void Parse(DynamicObject[] dataEntities, DynamicObjectType mainType) {
        for (int i = 0; i < dataEntities.length; i++) parseRow(dataEntities[i], mainType, i, 0);
    }

    private void parseRow(DynamicObject row, DynamicObjectType type, int billIndex, int rowIndex) {
        add(type.getName(), new ExtendedDataEntity(row, billIndex, rowIndex));
        for (IDataEntityProperty prop : type.getProperties().values()) {
            if (prop instanceof DynamicCollectionProperty) {
                int index = 0;
                for (DynamicObject child : row.getDynamicObjectCollection(prop.getName())) {
                    parseRow(child, ((DynamicCollectionProperty) prop).getItemType(), billIndex, index++);
                }
            }
        }
    }

    public void add(String entityKey, ExtendedDataEntity entity) { entities.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(entity); }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> list = entities.get(entityKey);
        return list == null ? new ExtendedDataEntity[0] : list.toArray(new ExtendedDataEntity[0]);
    }
}
