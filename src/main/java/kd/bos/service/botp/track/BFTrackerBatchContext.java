/*
 * Holds the entry ids of one tracking batch together with a batch count. getEntryIds returns the
 * set as given, null included.
 */
package kd.bos.service.botp.track;

import java.util.Set;

/** 首批 entryIds 为 null，取关联项的首页 */
public class BFTrackerBatchContext {

    private final int batchCount;
    private final Set<Long> entryIds;

    public BFTrackerBatchContext(int batchCount, Set<Long> entryIds) {
        this.batchCount = batchCount;
        this.entryIds = entryIds;
    }

    public Set<Long> getEntryIds() {
        return entryIds;
    }
}
