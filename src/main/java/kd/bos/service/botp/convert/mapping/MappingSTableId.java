/*
 * Fills stableid with the table-definition id of the source link entity. The value mode is null
 * because calcValue is overridden: it loads the id once per instance and reuses it afterwards.
 */
package kd.bos.service.botp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.batchrequest.BatchRequestManager;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

// 关联行的源单表 ID（stableid）：源单关联实体的表定义 ID，首次使用时加载
public class MappingSTableId extends AbstractLinkMapping {
    private final String srcEntityNumber;
    private final String srcLinkEntityKey;
    private Long tableId;

    public MappingSTableId(String srcEntityNumber, String srcLinkEntityKey) {
        super("stableid", null);
        this.srcEntityNumber = srcEntityNumber;
        this.srcLinkEntityKey = srcLinkEntityKey;
    }

    // 表定义的查找排入批量请求，全部关联行填完后统一执行
    @Override
    public void calcAndMappingValue(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows,
            DynamicObject linkRow, BatchRequestManager batchRequestManager) {
        // The lambda captures linkRow and sourceRows. The write happens only when the batch
        // manager runs its queued requests, not during this call.
        batchRequestManager.addUnitConvertRequest(() -> linkRow.set(linkFieldKey, calcValue(fldProperties, sourceRows)));
    }

    @Override
    protected Object calcValue(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
        // After the first load, every later link row served by this instance gets the cached id
        // without another metadata call.
        if (tableId == null) {
            tableId = ConvertMetaServiceHelper.loadTableDefine(srcEntityNumber, srcLinkEntityKey).getTableId();
        }
        return tableId;
    }
}
