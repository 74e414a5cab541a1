/*
 * Amount to write into one source row for one WRule. It holds the source RowId and the loaded
 * source entry row to change. The amount is a signed difference of new and old values, or the new
 * value when the rule item uses Cover.
 */
package kd.bos.service.botp.track.bizentity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class WSRow {

    private final WRule parent;
    private final RowId sId;
    private final DynamicObject srcActiveRow;
    private final BigDecimal val;

    public WSRow(WRule parent, RowId sId, DynamicObject srcActiveRow, BigDecimal val) {
        this.parent = parent;
        this.sId = sId;
        this.srcActiveRow = srcActiveRow;
        this.val = val;
    }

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
