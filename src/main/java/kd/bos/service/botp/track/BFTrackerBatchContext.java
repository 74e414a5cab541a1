package kd.bos.service.botp.track;

import java.util.Set;

/** 首批 entryIds 为 null，取关联项的首页 */
public record BFTrackerBatchContext(int batchCount, Set<Long> entryIds) {
}
