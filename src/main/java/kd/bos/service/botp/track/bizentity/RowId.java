/*
 * Value key for a row, made of table id, bill id and entry id. It identifies both source and
 * target rows and serves as a set and map key throughout tracking.
 */
package kd.bos.service.botp.track.bizentity;

import java.util.Objects;

public class RowId {

    private final Long tableId;
    private final Long billId;
    private final Long entryId;

    public RowId(Long tableId, Long billId, Long entryId) {
        this.tableId = tableId;
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getTableId() {
        return tableId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RowId)) {
            return false;
        }
        RowId other = (RowId) obj;
        // Objects.equals compares the Long components by value, not by reference. Two null
        // components count as equal, so ids that differ only in having a null entry id on both
        // sides match.
        return Objects.equals(tableId, other.tableId) && Objects.equals(billId, other.billId)
                && Objects.equals(entryId, other.entryId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableId, billId, entryId);
    }
}
