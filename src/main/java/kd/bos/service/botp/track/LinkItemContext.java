package kd.bos.service.botp.track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkSetItemElement;

/**
 * 一个关联项的反写：带关联行的目标行（当前数据与快照），按行 id 分页
 */
public class LinkItemContext {

    private static final int PAGE_SIZE = 5000;

    private final BFTrackerContext trackerContext;
    private final BFTrackerOpContext trackerOpContext;
    private final LinkSetItemElement linkSetItem;
    private final Map<Long, DynamicObject> rows = new HashMap<>();
    private final Map<Long, DynamicObject> snapshotRows = new HashMap<>();
    private final LinkedList<Set<Long>> pages = new LinkedList<>();
    private Set<Long> firstPage = Collections.emptySet();

    private LinkItemContext(BFTrackerContext trackerContext, BFTrackerOpContext trackerOpContext, LinkSetItemElement linkSetItem) {
        this.trackerContext = trackerContext;
        this.trackerOpContext = trackerOpContext;
        this.linkSetItem = linkSetItem;
    }

    public static LinkItemContext create(BFTrackerContext trackerContext, BFTrackerOpContext trackerOpContext,
            LinkSetItemElement linkSetItem) {
        return new LinkItemContext(trackerContext, trackerOpContext, linkSetItem);
    }

    /**
     * 收集当前数据与快照中带关联行的目标行，行 id 每 PAGE_SIZE 个一页
     */
    public void splitPage(DynamicObject[] dataEntities) {
        collectRows(dataEntities, rows);
        List<DynamicObject> snapshots = new ArrayList<>();
        for (Long billId : trackerOpContext.getBillIds()) {
            DynamicObject snapshot = trackerOpContext.getOpController().getSnapshot(billId);
            if (snapshot != null) {
                snapshots.add(snapshot);
            }
        }
        collectRows(snapshots.toArray(new DynamicObject[0]), snapshotRows);

        Set<Long> entryIds = new LinkedHashSet<>(rows.keySet());
        entryIds.addAll(snapshotRows.keySet());
        Set<Long> page = new LinkedHashSet<>();
        for (Long entryId : entryIds) {
            page.add(entryId);
            if (page.size() == PAGE_SIZE) {
                pages.add(page);
                page = new LinkedHashSet<>();
            }
        }
        if (!page.isEmpty()) {
            pages.add(page);
        }
        firstPage = pages.isEmpty() ? Collections.emptySet() : pages.poll();
    }

    private void collectRows(DynamicObject[] bills, Map<Long, DynamicObject> rowMap) {
        ExtendedDataEntitySet dataSet = new ExtendedDataEntitySet();
        dataSet.Parse(bills, trackerContext.getTargetSubMainType());
        for (ExtendedDataEntity entity : dataSet.FindByEntityKey(linkSetItem.getParentEntityKey())) {
            DynamicObject row = entity.getDataEntity();
            if (!row.getDynamicObjectCollection(linkSetItem.getLinkEntityKey()).isEmpty()) {
                rowMap.put((Long) row.getPkValue(), row);
            }
        }
    }

    public boolean isEmpty() {
        return firstPage.isEmpty();
    }

    public Set<Long> getFirstPageEntryIds() {
        return firstPage;
    }

    /**
     * @return 首页之后的下一页，取完为空集
     */
    public Set<Long> getNextPageEntryIds() {
        Set<Long> page = pages.poll();
        return page == null ? Collections.emptySet() : page;
    }

    /**
     * @return 当前数据中的目标行，已删除或不再关联时为 null
     */
    public DynamicObject getRow(Long entryId) {
        return rows.get(entryId);
    }

    /**
     * @return 快照中的目标行，新增行为 null
     */
    public DynamicObject getSnapshotRow(Long entryId) {
        return snapshotRows.get(entryId);
    }

    public LinkSetItemElement getLinkSetItem() {
        return linkSetItem;
    }

    public EntityType getEntityType() {
        return trackerContext.getTargetMainType().getAllEntities().get(linkSetItem.getParentEntityKey());
    }

    public BFTrackerOpContext getTrackerOpContext() {
        return trackerOpContext;
    }
}
