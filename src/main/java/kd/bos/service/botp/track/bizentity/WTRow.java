package kd.bos.service.botp.track.bizentity;

import kd.bos.dataentity.entity.DynamicObject;

/** 行已删除时 entityRow 为空 */
public record WTRow(RowId id, DynamicObject entityRow) {

    public RowId getId() {
        return id;
    }

    public DynamicObject getEntityRow() {
        return entityRow;
    }
}
