package kd.bos.service.botp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.batchrequest.BatchRequestManager;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;

/**
 * 关联行字段映射：由源单行计算值，写入目标单关联行的一个属性
 */
public abstract class AbstractLinkMapping {
    protected final String linkFieldKey;
    protected final IGetValueMode valueMode;

    protected AbstractLinkMapping(String linkFieldKey, IGetValueMode valueMode) {
        this.linkFieldKey = linkFieldKey;
        this.valueMode = valueMode;
    }

    public void calcAndMappingValue(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows,
            DynamicObject linkRow, BatchRequestManager batchRequestManager) {
        Object value = calcValue(fldProperties, sourceRows);
        IDataEntityProperty property = linkRow.getDataEntityType().getProperties().get(linkFieldKey);
        if (property != null) {
            property.setValue(linkRow, value);
        } else {
            linkRow.set(linkFieldKey, value);
        }
    }

    // 默认取第一行源单行的值
    protected Object calcValue(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
        if (valueMode == null || sourceRows == null || sourceRows.isEmpty()) {
            return null;
        }
        return valueMode.getValue(fldProperties, sourceRows.get(0));
    }
}
