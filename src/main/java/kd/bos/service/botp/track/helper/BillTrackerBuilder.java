/*
 * Collects tracker records derived from current links and records read from the database, then
 * diffs the two sets. Records are matched by source and target RowId only. Each method
 * synchronizes on the builder, so parallel batches can add to the same instance.
 */
package kd.bos.service.botp.track.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.service.botp.track.bizentity.AED;
import kd.bos.service.botp.track.bizentity.BillTracker;

public class BillTrackerBuilder {

    private final BFTrackerDbService dbService;
    private final Set<BillTracker> billTrackers = new LinkedHashSet<>();
    private final Set<BillTracker> histBillTrackers = new LinkedHashSet<>();

    public BillTrackerBuilder(BFTrackerDbService dbService) {
        this.dbService = dbService;
    }

    public synchronized void addBillTracker(BillTracker billTracker) {
        billTrackers.add(billTracker);
    }

    public synchronized void buildHistBillTracker(List<Object> histBillTrackerObjs) {
        for (Object obj : histBillTrackerObjs) {
            histBillTrackers.add(dbService.toBillTracker((Object[]) obj));
        }
    }

    public synchronized AED<BillTracker> sync() {
        List<BillTracker> addList = new ArrayList<>(billTrackers);
        // For example, current {A, B} and history {B, C} give add [A] and delete [C]. Delete
        // entries come from history, so they carry their database ids.
        addList.removeAll(histBillTrackers);
        List<BillTracker> deleteList = new ArrayList<>(histBillTrackers);
        deleteList.removeAll(billTrackers);
        return new AED<>(addList, deleteList);
    }
}
