/*
 * Pages the link entries of one link-set item for tracking. splitPage gathers parent-entity rows
 * that carry link records, from both the current bills and their snapshots. It merges their ids
 * and cuts them into pages of 5000. The first page is taken at once and kept for isEmpty and
 * getFirstPageEntryIds, while getNextPageEntryIds hands out the rest. getRow and getSnapshotRow
 * give the current and the previous version of an entry.
 */
package kd.bos.service.botp.track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkSetItemElement;

public class LinkItemContext {

    private static final int PAGE_SIZE = 5000;

    private final BFTrackerContext trackerContext;
    private final BFTrackerOpContext trackerOpContext;
    private final LinkSetItemElement linkSetItem;
    /**
     * Current rows that have link records, keyed by entry id.
     */
    private final Map<Long, DynamicObject> rows = new LinkedHashMap<>();
    /**
     * Snapshot rows keyed by entry id. Ids present only here belong to entries that were deleted
     * or are no longer linked.
     */
    private final Map<Long, DynamicObject> snapshotRows = new LinkedHashMap<>();
    private final LinkedList<Set<Long>> pages = new LinkedList<>();
    private Set<Long> firstPage;

    private LinkItemContext(BFTrackerContext trackerContext, BFTrackerOpContext trackerOpContext, LinkSetItemElement linkSetItem) {
        this.trackerContext = trackerContext;
        this.trackerOpContext = trackerOpContext;
        this.linkSetItem = linkSetItem;
    }

    public static LinkItemContext create(BFTrackerContext trackerContext, BFTrackerOpContext trackerOpContext,
            LinkSetItemElement linkSetItem) {
        return new LinkItemContext(trackerContext, trackerOpContext, linkSetItem);
    }

    public void splitPage(DynamicObject[] dataEntities) {
        collectRows(dataEntities, rows);
        // Bills without a snapshot are dropped. getBillIds must be set before this call.
        collectRows(Arrays.stream(trackerOpContext.getBillIds()).map(trackerOpContext.getOpController()::getSnapshot)
                .filter(Objects::nonNull).toArray(DynamicObject[]::new), snapshotRows);
        // Current ids come first, then snapshot-only ids, with duplicates merged.
        Set<Long> entryIds = new LinkedHashSet<>(rows.keySet());
        entryIds.addAll(snapshotRows.keySet());
        List<Long> ids = new ArrayList<>(entryIds);
        // Example: 12000 ids give pages of 5000, 5000 and 2000.
        for (int i = 0; i < ids.size(); i += PAGE_SIZE) {
            pages.add(new LinkedHashSet<>(ids.subList(i, Math.min(i + PAGE_SIZE, ids.size()))));
        }
        // Polling here removes the first page from the queue. The first getNextPageEntryIds call
        // then returns the second page, and an empty set once all pages are handed out.
        firstPage = getNextPageEntryIds();
    }

    private void collectRows(DynamicObject[] bills, Map<Long, DynamicObject> rowMap) {
        ExtendedDataEntitySet dataSet = new ExtendedDataEntitySet();
        dataSet.Parse(bills, trackerContext.getTargetSubMainType());
        for (ExtendedDataEntity entity : dataSet.FindByEntityKey(linkSetItem.getParentEntityKey())) {
            DynamicObject row = entity.getDataEntity();
            // Rows whose link collection is empty are skipped. An entry that lost all its links is
            // therefore missing from rows but may remain in snapshotRows.
            if (!row.getDynamicObjectCollection(linkSetItem.getLinkEntityKey()).isEmpty()) {
                // Entry primary keys are cast to Long.
                rowMap.put((Long) row.getPkValue(), row);
            }
        }
    }

    public boolean isEmpty() {
        // Valid only after splitPage, which sets firstPage.
        return firstPage.isEmpty();
    }

    public Set<Long> getFirstPageEntryIds() {
        return firstPage;
    }

    public Set<Long> getNextPageEntryIds() {
        Set<Long> page = pages.poll();
        return page == null ? Collections.emptySet() : page;
    }

    // 已删除或不再关联时为 null
    public DynamicObject getRow(Long entryId) {
        return rows.get(entryId);
    }

    // 新增行为 null
    public DynamicObject getSnapshotRow(Long entryId) {
        return snapshotRows.get(entryId);
    }

    public LinkSetItemElement getLinkSetItem() {
        return linkSetItem;
    }

    public EntityType getEntityType() {
        // Looks up the parent entity of the link records among all entities of the target type.
        return trackerContext.getTargetMainType().getAllEntities().get(linkSetItem.getParentEntityKey());
    }

    public BFTrackerOpContext getTrackerOpContext() {
        return trackerOpContext;
    }
}
