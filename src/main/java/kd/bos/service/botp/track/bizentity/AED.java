/*
 * Pair of lists of items to add and items to delete, as returned by BillTrackerBuilder.sync. The
 * constructor stores both lists as given.
 */
package kd.bos.service.botp.track.bizentity;

import java.util.List;

public class AED<T> {

    private final List<T> addList;
    private final List<T> deleteList;

    public AED(List<T> addList, List<T> deleteList) {
        this.addList = addList;
        this.deleteList = deleteList;
    }

    public List<T> getAddList() {
        return addList;
    }

    public List<T> getDeleteList() {
        return deleteList;
    }
}
