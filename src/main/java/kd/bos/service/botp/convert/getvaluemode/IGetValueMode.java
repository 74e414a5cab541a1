/*
 * Contract for getting a field-map value, either from a flattened source row object with its
 * property map or from a dataset row with an alias map; getVars lists the variables the value
 * depends on, such as source fields.
 */
package kd.bos.service.botp.convert.getvaluemode;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.var.IVariableMode;

// 取值方式：常量、源单字段、公式、条件
public interface IGetValueMode {

    /**
     * Row-object path, where fldProperties maps field keys to properties of the row.
     */
    Object getValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow);

    /**
     * Dataset path, where fldAlias maps field keys to column names of the row.
     */
    Object getValue(Map<String, String> fldAlias, Row row);

    List<IVariableMode> getVars();

    // 批量函数预处理：收集到需批量执行的函数时返回 true
    boolean batchPreCall(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow);
}
