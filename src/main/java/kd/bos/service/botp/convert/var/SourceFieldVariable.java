/*
 * Resolves a source-field variable in one of two ways. It reads a property named after the whole
 * variable if one exists. Otherwise it walks the key items: the first names a row field, and the
 * rest name nested properties of base-data objects. The Row overload reads the aliased column
 * instead.
 */
package kd.bos.service.botp.convert.var;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

// 源单字段变量，如 qty、material.number：取源单行上的字段值，带下级属性时逐级取值
public class SourceFieldVariable implements IVariableMode {
    private final String var;
    private final String[] keyItems;
    private final IDataEntityProperty sourceField;

    public SourceFieldVariable(String var, String[] keyItems, IDataEntityProperty sourceField) {
        this.var = var;
        this.keyItems = keyItems;
        this.sourceField = sourceField;
    }

    @Override
    public String getVar() {
        return var;
    }

    public IDataEntityProperty getSourceField() {
        return sourceField;
    }

    @Override
    public Object getValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        // 源单行上有整个变量（含下级属性）的属性时直接取，否则取字段值再逐级取下级属性
        DynamicProperty prop = fldProperties.get(var);
        if (prop != null) {
            return prop.getValue(sourceRow);
        }
        // Example for material.number with keyItems [material, number]: the material object is
        // read from the row, then its number property. A null at any step, a non-object value or a
        // missing property ends in null. keyItems needs at least one item.
        prop = fldProperties.get(keyItems[0]);
        Object value = prop == null ? null : prop.getValue(sourceRow);
        for (int i = 1; i < keyItems.length && value != null; i++) {
            value = value instanceof DynamicObject && ((DynamicObject) value).containsProperty(keyItems[i])
                    ? ((DynamicObject) value).get(keyItems[i]) : null;
        }
        return value;
    }

    @Override
    public Object getValue(Map<String, String> fldAlias, Row row) {
        String alias = fldAlias.get(var);
        // With no alias registered, the variable name itself is used as the column name.
        return row.get(alias == null ? var : alias);
    }
}
