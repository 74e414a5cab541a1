package kd.bos.service.botp.track.bizentity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public record WSRow(WRule parent, RowId sId, DynamicObject srcActiveRow, BigDecimal val) {

    public WRule getParent() {
        return parent;
    }

    public RowId getSId() {
        return sId;
    }

    public DynamicObject getSrcActiveRow() {
        return srcActiveRow;
    }

    public BigDecimal getVal() {
        return val;
    }
}
