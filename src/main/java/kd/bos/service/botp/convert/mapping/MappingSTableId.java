package kd.bos.service.botp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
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

    @Override
    protected Object calcValue(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
        if (tableId == null) {
            tableId = ConvertMetaServiceHelper.loadTableDefine(srcEntityNumber, srcLinkEntityKey).getTableId();
        }
        return tableId;
    }
}
