// Stand-in for the host platform's data-entity serializer: declared property values to and from JSON (Jackson).
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntitySerializer {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true);

    public static String serializerToString(DynamicObject obj, DataEntitySerializerOption option) {
        try {
            return MAPPER.writeValueAsString(toNode(obj, option == null ? new DataEntitySerializerOption() : option));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static ObjectNode toNode(DynamicObject obj, DataEntitySerializerOption option) {
        ObjectNode node = MAPPER.createObjectNode();
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties().values()) {
            if (prop instanceof DynamicCollectionProperty) {
                if (option.includeCollectionProperty) {
                    ArrayNode rows = node.putArray(prop.getName());
                    for (DynamicObject row : obj.getDynamicObjectCollection(prop.getName())) {
                        rows.add(toNode(row, option));
                    }
                }
                continue;
            }
            Object value = obj.get(prop.getName());
            if (value instanceof DynamicObject) {
                // Referenced objects are complex values: written as nested objects only when asked for.
                if (option.includeComplexProperty) {
                    node.set(prop.getName(), toNode((DynamicObject) value, option));
                }
            } else if (value == null) {
                node.putNull(prop.getName());
            } else if (value instanceof Date) {
                node.put(prop.getName(), ((Date) value).getTime());
            } else if (value instanceof OrmLocaleValue) {
                node.put(prop.getName(), ((OrmLocaleValue) value).getDefaultItem());
            } else if (value instanceof LocaleString || value instanceof Character || value instanceof Enum) {
                node.put(prop.getName(), value.toString());
            } else {
                try {
                    node.set(prop.getName(), MAPPER.valueToTree(value));
                } catch (IllegalArgumentException e) {
                    node.put(prop.getName(), value.toString());
                }
            }
        }
        return node;
    }

    public static Object deSerializerFromString(String json, DynamicObjectType type) {
        try {
            return fromNode(MAPPER.readTree(json), type);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static DynamicObject fromNode(JsonNode node, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, JsonNode> field : node.properties()) {
            IDataEntityProperty prop = type.getProperties().get(field.getKey());
            JsonNode value = field.getValue();
            if (prop == null || value == null || value.isNull()) {
                continue;
            }
            if (prop instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) prop).getItemType();
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(prop.getName());
                for (JsonNode row : value) {
                    rows.add(fromNode(row, itemType));
                }
            } else {
                obj.set(prop.getName(), convert(value, prop.getPropertyType()));
            }
        }
        return obj;
    }

    private static Object convert(JsonNode v, Class<?> type) {
        if (type == Long.class || type == long.class) {
            return v.isNumber() ? v.longValue() : Long.valueOf(v.asText().trim());
        }
        if (type == Integer.class || type == int.class) {
            return v.isNumber() ? v.intValue() : Integer.valueOf(v.asText().trim());
        }
        if (type == BigDecimal.class) {
            return v.isNumber() ? v.decimalValue() : new BigDecimal(v.asText().trim());
        }
        if (type == Boolean.class || type == boolean.class) {
            return v.isBoolean() ? v.booleanValue() : Boolean.valueOf(v.asText().trim());
        }
        if (type == Double.class || type == double.class) {
            return v.doubleValue();
        }
        if (type == String.class) {
            return v.asText();
        }
        if (Date.class.isAssignableFrom(type)) {
            return new Date(v.asLong());
        }
        if (type == OrmLocaleValue.class) {
            return new OrmLocaleValue(v.asText());
        }
        if (type == LocaleString.class) {
            return new LocaleString(v.asText());
        }
        if (v.isObject() || v.isArray()) {
            return MAPPER.convertValue(v, Object.class);
        }
        if (v.isNumber()) {
            return v.isIntegralNumber() ? (Object) v.longValue() : v.decimalValue();
        }
        return v.isBoolean() ? v.booleanValue() : v.asText();
    }
}
