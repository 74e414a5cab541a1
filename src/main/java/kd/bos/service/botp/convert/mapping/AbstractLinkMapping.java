/*
 * Base for link-row field mappings. calcAndMappingValue computes one value from the source rows
 * and writes it into the link row under linkFieldKey. Subclasses supply their own value mode, or
 * override calcValue or the write step.
 */
package kd.bos.service.botp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.batchrequest.BatchRequestManager;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;

// 关联行字段映射：由源单行计算值，写入目标单关联行的一个属性
public abstract class AbstractLinkMapping {
    protected final String linkFieldKey;
    protected final IGetValueMode valueMode;

    protected AbstractLinkMapping(String linkFieldKey, IGetValueMode valueMode) {
        this.linkFieldKey = linkFieldKey;
        this.valueMode = valueMode;
    }

    public void calcAndMappingValue(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows,
            DynamicObject linkRow, BatchRequestManager batchRequestManager) {
        // The value is written at once. A subclass that needs a deferred lookup overrides this
        // method to queue the write instead.
        linkRow.set(linkFieldKey, calcValue(fldProperties, sourceRows));
    }

    // 默认取第一行源单行（关联行只对应一行源单行）的值
    protected Object calcValue(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
        // A null value mode writes null to the link row. sourceRows must hold at least one row,
        // because get(0) throws on an empty list.
        return valueMode == null ? null : valueMode.getValue(fldProperties, sourceRows.get(0));
    }
}
