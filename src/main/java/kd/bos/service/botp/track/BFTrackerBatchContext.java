package kd.bos.service.botp.track;

import java.util.Set;

/**
 * 一批反写：批次号与该批的目标行 id；首批为 null，取关联项的首页
 */
public record BFTrackerBatchContext(int batchCount, Set<Long> entryIds) {

    public int getBatchCount() {
        return batchCount;
    }

    public Set<Long> getEntryIds() {
        return entryIds;
    }
}
