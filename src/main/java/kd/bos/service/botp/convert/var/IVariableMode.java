/*
 * Variable contract for formulas and conditions. One getValue reads an in-memory source row
 * through its property map; the other reads a query Row through a field-alias map.
 */
package kd.bos.service.botp.convert.var;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

// 公式、条件中的变量：按变量名从源单行取值
public interface IVariableMode {

    String getVar();

    Object getValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow);

    Object getValue(Map<String, String> fldAlias, Row row);
}
