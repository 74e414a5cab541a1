/*
 * Reads one source field on both paths: on row objects through the property map, falling back to
 * the row's own property, and on dataset rows through an alias map, falling back to the key
 * itself. It reports the field as its single variable only when the source property was resolved.
 */
package kd.bos.service.botp.convert.getvaluemode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;

// 取源单字段值：经字段属性表读取源单行上的一个字段；表中没有该字段时读取源单行自身的同名属性（如 id、billid）
public class GetSourceFieldValue extends AbstractGetValueMode {
    private final String fieldKey;
    /**
     * Null when the key was blank or not found on the source type; getValue never reads it.
     */
    private final IDataEntityProperty sourceField;

    public GetSourceFieldValue(String fieldKey, IDataEntityProperty sourceField) {
        this.fieldKey = fieldKey;
        this.sourceField = sourceField;
    }

    public IDataEntityProperty getSourceField() {
        return sourceField;
    }

    @Override
    public Object getValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        // A null property map is accepted and goes straight to the row's own property.
        DynamicProperty prop = fldProperties == null ? null : fldProperties.get(fieldKey);
        if (prop != null) {
            return prop.getValue(sourceRow);
        }
        // A key that is neither mapped nor on the row gives null rather than an error.
        return sourceRow.containsProperty(fieldKey) ? sourceRow.get(fieldKey) : null;
    }

    @Override
    public Object getValue(Map<String, String> fldAlias, Row row) {
        String alias = fldAlias.get(fieldKey);
        // With no alias entry the field key is the column name, so key "billid" reads column
        // "billid".
        return row.get(alias == null ? fieldKey : alias);
    }

    @Override
    public List<IVariableMode> getVars() {
        List<IVariableMode> vars = new ArrayList<>(1);
        // Without a resolved property no variable is reported, so getSourceFieldKeys and the
        // dependent-entry check skip this map; the key split on dots gives the path, e.g.
        // "material.name" gives [material, name].
        if (sourceField != null) {
            vars.add(new SourceFieldVariable(fieldKey, StringUtils.split(fieldKey, "."), sourceField));
        }
        return vars;
    }
}
