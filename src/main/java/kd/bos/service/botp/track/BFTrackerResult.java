/*
 * Collects the tracking outcome: one SourceBillInfo per source type name, the new bill trackers to
 * write, and the ids and objects of trackers to delete. The lists grow through the add methods and
 * are read back through the getters.
 */
package kd.bos.service.botp.track;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.BillEntityType;
import kd.bos.service.botp.track.bizentity.BillTracker;
import kd.bos.service.botp.track.bizentity.SourceBillInfo;

public class BFTrackerResult {

    private final Map<String, SourceBillInfo> sourceBillInfos = new LinkedHashMap<>();
    private final List<BillTracker> newBillTrackers = new ArrayList<>();
    private final List<Long> delBillTrackerIds = new ArrayList<>();
    private final List<BillTracker> delBillTrackers = new ArrayList<>();

    public synchronized SourceBillInfo getSourceBillInfo(BillEntityType srcMainType) {
        // Synchronized, so concurrent callers for the same source type get one shared instance. It
        // is created on the first request, with the source type passed for both type arguments.
        return sourceBillInfos.computeIfAbsent(srcMainType.getName(), k -> new SourceBillInfo(srcMainType, srcMainType, null));
    }

    public Collection<SourceBillInfo> getSourceBillInfos() {
        // Returns a live view of the map values, in first-request order.
        return sourceBillInfos.values();
    }

    public List<BillTracker> getNewBillTrackers() {
        return newBillTrackers;
    }

    public void addNewBillTrackers(List<BillTracker> billTrackers) {
        newBillTrackers.addAll(billTrackers);
    }

    public List<Long> getDelBillTrackerIds() {
        return delBillTrackerIds;
    }

    public void addDelBillTrackerIds(List<Long> ids) {
        delBillTrackerIds.addAll(ids);
    }

    public void addDelBillTrackers(List<BillTracker> billTrackers) {
        delBillTrackers.addAll(billTrackers);
    }
}
