/*
 * Target row under write-back: its RowId, built from the target entry table id, bill id and entry
 * id, and the current entity row.
 */
package kd.bos.service.botp.track.bizentity;

import kd.bos.dataentity.entity.DynamicObject;

/** 行已删除时 entityRow 为空 */
public class WTRow {

    private final RowId id;
    private final DynamicObject entityRow;

    public WTRow(RowId id, DynamicObject entityRow) {
        this.id = id;
        this.entityRow = entityRow;
    }

    public RowId getId() {
        return id;
    }

    public DynamicObject getEntityRow() {
        return entityRow;
    }
}
