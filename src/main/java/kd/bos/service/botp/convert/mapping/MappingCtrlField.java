/*
 * Maps a control field. It passes the old-value property's name to the base as the link field key,
 * so the computed source value lands in that property. It also keeps the control field key, its
 * field map item and the property for later readers.
 */
package kd.bos.service.botp.convert.mapping;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;

// 控制字段（如已下推数量）：按映射该目标字段的取值方式计算源单行的值，记入关联行的 "字段_old" 属性
public class MappingCtrlField extends AbstractLinkMapping {
    private final String ctrlFieldKey;
    private final FieldMapItem fieldMap;
    private final DynamicProperty oldCtrlProp;

    public MappingCtrlField(String ctrlFieldKey, FieldMapItem fieldMap, IGetValueMode valueMode, DynamicProperty oldCtrlProp) {
        // oldCtrlProp must not be null, because its name is read before any field of this class is
        // set.
        super(oldCtrlProp.getName(), valueMode);
        this.ctrlFieldKey = ctrlFieldKey;
        this.fieldMap = fieldMap;
        this.oldCtrlProp = oldCtrlProp;
    }

    public String getCtrlFieldKey() {
        return ctrlFieldKey;
    }

    public FieldMapItem getFieldMap() {
        return fieldMap;
    }

    public DynamicProperty getOldCtrlProp() {
        return oldCtrlProp;
    }
}
