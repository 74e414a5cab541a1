/*
 * Supplies base-data-version lookups to the condition and formula value modes. For a given
 * variable, it builds a function that takes a source row and returns that variable's field value
 * from the row. Value modes of any other type are left unchanged.
 */
package kd.bos.service.botp.convert.getvaluemode.basedataver;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.var.IVariableMode;

/**
 * 基础资料版本取值：按变量从源单行上取字段值（源单行中保存的即是该行引用的版本）
 */
public class BasedataVersionManager {

    public void setGetValueFuncToValueModel(Map<String, DynamicProperty> fldProperties, IGetValueMode valueMode) {
        Function<IVariableMode, Function<DynamicObject, Optional<Object>>> func = var -> row -> {
            DynamicProperty prop = fldProperties.get(var.getVar());
            // A variable with no matching property gives an empty Optional, and so does a property
            // whose value is null.
            return prop == null ? Optional.empty() : Optional.ofNullable(prop.getValue(row));
        };
        if (valueMode instanceof GetConditionValueBasedataVer) {
            ((GetConditionValueBasedataVer) valueMode).setGetValueFunctionForBasedataVersion(func);
        } else if (valueMode instanceof GetFormulaValueBasedataVer) {
            ((GetFormulaValueBasedataVer) valueMode).setGetValueFunctionForBasedataVersion(func);
        }
    }
}
