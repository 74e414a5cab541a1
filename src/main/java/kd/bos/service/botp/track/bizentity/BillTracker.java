package kd.bos.service.botp.track.bizentity;

import java.util.Objects;

/**
 * 单据关联记录：源单行（表、单据、行）关联目标单行（表、单据、行）
 */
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

    /**
     * 同一源行与目标行的关联视为同一记录，不论 id
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof BillTracker && sId.equals(((BillTracker) obj).sId) && tId.equals(((BillTracker) obj).tId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sId, tId);
    }
}
