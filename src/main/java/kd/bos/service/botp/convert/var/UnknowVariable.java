/*
 * Placeholder for variables that match no source field. It keeps the name so getVar still works,
 * while both lookups return null for any row.
 */
package kd.bos.service.botp.convert.var;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

// 无法识别为源单字段的变量：取值为空
public class UnknowVariable implements IVariableMode {
    private final String var;

    public UnknowVariable(String var, String[] keyItems) {
        this.var = var;
    }

    @Override
    public String getVar() {
        return var;
    }

    @Override
    public Object getValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        return null;
    }

    @Override
    public Object getValue(Map<String, String> fldAlias, Row row) {
        return null;
    }
}
