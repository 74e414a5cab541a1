/*
 * Returns one fixed value on both paths and ignores the property map, alias map and row; a null
 * constant is what a formula map with a blank formula gets.
 */
package kd.bos.service.botp.convert.getvaluemode;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

// 常量取值
public class GetConstValue extends AbstractGetValueMode {
    /**
     * Fixed at construction and may be null.
     */
    private final Object value;

    public GetConstValue(Object value) {
        this.value = value;
    }

    @Override
    public Object getValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        return value;
    }

    @Override
    public Object getValue(Map<String, String> fldAlias, Row row) {
        return value;
    }
}
