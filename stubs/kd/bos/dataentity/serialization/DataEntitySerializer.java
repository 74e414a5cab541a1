// Stand-in for the host platform's data-entity serializer: declared property values to and from JSON (Jackson).
package kd.bos.dataentity.serialization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.*;
import kd.bos.dataentity.entity.*;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.*;

public class DataEntitySerializer {
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true);

    public static String serializerToString(DynamicObject obj, DataEntitySerializerOption option) { return toNode(obj, option).toString(); }

    private static ObjectNode toNode(DynamicObject obj, DataEntitySerializerOption option) {
        ObjectNode node = MAPPER.createObjectNode();
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties().values()) {
            Object value = obj.get(prop.getName());
            if (prop instanceof DynamicCollectionProperty) {
                if (option.includeCollectionProperty) {
                    ArrayNode rows = node.putArray(prop.getName());
                    for (DynamicObject row : obj.getDynamicObjectCollection(prop.getName())) rows.add(toNode(row, option));
                }
            } else if (value instanceof DynamicObject) {
                if (option.includeComplexProperty) node.set(prop.getName(), toNode((DynamicObject) value, option));
            } else {
                Object plain = value instanceof OrmLocaleValue ? ((OrmLocaleValue) value).getDefaultItem() : value instanceof LocaleString ? value.toString() : value;
                node.set(prop.getName(), MAPPER.valueToTree(plain));
            }
        }
        return node;
    }

    public static Object deSerializerFromString(String json, DynamicObjectType type) {
        try {
            return fromNode(MAPPER.readTree(json), type);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    private static DynamicObject fromNode(JsonNode node, DynamicObjectType type) throws JsonProcessingException {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty prop : type.getProperties().values()) {
            JsonNode value = node.get(prop.getName());
            Class<?> valueType = prop.getPropertyType();
            if (value == null || value.isNull()) continue;
            if (prop instanceof DynamicCollectionProperty) {
                for (JsonNode row : value) obj.getDynamicObjectCollection(prop.getName()).add(fromNode(row, ((DynamicCollectionProperty) prop).getItemType()));
            } else if (valueType == LocaleString.class || valueType == OrmLocaleValue.class) {
                obj.set(prop.getName(), valueType == LocaleString.class ? new LocaleString(value.asText()) : new OrmLocaleValue(value.asText()));
            } else {
                obj.set(prop.getName(), MAPPER.treeToValue(value, valueType));
            }
        }
        return obj;
    }
}
