/*
 * Link record between one source row and one target row, stored as a T_BOTP_BILLTRACKER row. id
 * stays null until setId is called, as toBillTracker does for rows read from the database.
 */
package kd.bos.service.botp.track.bizentity;

import java.util.Objects;

/** 同一对源行与目标行视为同一记录，不论 id */
public class BillTracker {

    private Long id;
    private final RowId sId;
    private final RowId tId;

    public BillTracker(RowId sId, RowId tId) {
        this.sId = sId;
        this.tId = tId;
    }

    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public RowId getSId() {
        return sId;
    }

    public RowId getTId() {
        return tId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BillTracker)) {
            return false;
        }
        BillTracker other = (BillTracker) obj;
        // Leaving id out lets BillTrackerBuilder match new records, which have no id, against ones
        // read from the database, so an unchanged link is neither added nor deleted.
        return sId.equals(other.sId) && tId.equals(other.tId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sId, tId);
    }
}
