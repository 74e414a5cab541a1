/*
 * Computes and applies source-bill write-back for one batch of target entry rows. call wraps
 * doActions, which runs execute either directly or under the shared trackerResult monitor. execute
 * groups the rules by source entity and collects source bills linked from each current row or its
 * snapshot. It loads those bills, registers tracker records and builds a WRule per target row and
 * rule item. Each WRule holds the source rows whose value changed. Finally it hands the WRules of
 * each source bill set to every write-back logic unit created for it.
 */
package kd.bos.service.botp.track.actions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.WriteBackType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.service.botp.track.BFTrackerBatchContext;
import kd.bos.service.botp.track.BFTrackerBatchResult;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.BFTrackerOpContext;
import kd.bos.service.botp.track.BFTrackerResult;
import kd.bos.service.botp.track.LinkItemContext;
import kd.bos.service.botp.track.WriteBackContext;
import kd.bos.service.botp.track.bizentity.BillTracker;
import kd.bos.service.botp.track.bizentity.RowId;
import kd.bos.service.botp.track.bizentity.SourceBillInfo;
import kd.bos.service.botp.track.bizentity.WRule;
import kd.bos.service.botp.track.bizentity.WSRow;
import kd.bos.service.botp.track.bizentity.WTRow;
import kd.bos.service.botp.track.helper.BFTrackerDbService;
import kd.bos.service.botp.track.helper.BillTrackerBuilder;
import kd.bos.service.botp.track.helper.WRuleCompiler;
import kd.bos.service.botp.track.helper.WRuleItemCompiler;
import kd.bos.service.botp.track.wblogicunit.AbstractWriteBackLogicUnit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/** 一批目标行的反写：只反写新值与快照值之差 */
public class BFTrackBatchExecuter implements Callable<BFTrackerBatchResult> {

    private final BFTrackerContext trackerContext;
    private final BFTrackerOpContext trackerOpContext;
    private final LinkItemContext linkItemContext;
    private final BFTrackerBatchContext batchContext;
    private final BFTrackerResult trackerResult;
    private final BillTrackerBuilder billTrackerBuilder;
    /**
     * When false, execute runs while holding the trackerResult monitor. The field defaults to
     * false, so a caller must set it to true to run without that lock.
     */
    private boolean syncExecute;

    public BFTrackBatchExecuter(RequestContext requestContext, BFTrackerContext trackerContext,
            BFTrackerOpContext trackerOpContext, LinkItemContext linkItemContext, BFTrackerBatchContext batchContext,
            BFTrackerResult trackerResult, BillTrackerBuilder billTrackerBuilder) {
        this.trackerContext = trackerContext;
        this.trackerOpContext = trackerOpContext;
        this.linkItemContext = linkItemContext;
        this.batchContext = batchContext;
        this.trackerResult = trackerResult;
        this.billTrackerBuilder = billTrackerBuilder;
    }

    public void setSyncExecute(boolean syncExecute) {
        this.syncExecute = syncExecute;
    }

    @Override
    public BFTrackerBatchResult call() {
        BFTrackerBatchResult result = new BFTrackerBatchResult();
        try {
            doActions();
        } catch (Throwable e) {
            result.setException(e);
        }
        return result;
    }

    public void doActions() {
        if (syncExecute) {
            execute();
            return;
        }
        // 异步时各批并行，逐批改写共享的源单与结果
        synchronized (trackerResult) {
            execute();
        }
    }

    private void execute() {
        // A batch without its own entry ids falls back to the link item's first page of entries.
        Set<Long> entryIds = batchContext.getEntryIds() != null ? batchContext.getEntryIds() : linkItemContext.getFirstPageEntryIds();
        String entityKey = linkItemContext.getLinkSetItem().getParentEntityKey();
        // Groups the rules that target this link item's parent entity, first by source entity
        // number and then by rule version id, in insertion order. A later rule with the same
        // version id for the same source replaces the earlier one.
        Map<String, Map<Long, WRuleCompiler>> srcRules = new LinkedHashMap<>();
        for (WRuleCompiler rule : trackerContext.getRules().values()) {
            if (entityKey.equals(rule.getRule().getTargetEntityKey())) {
                srcRules.computeIfAbsent(rule.getRule().getSourceEntityNumber(), k -> new LinkedHashMap<>())
                        .put(rule.getRule().getVersionId(), rule);
            }
        }
        // 先锁定并加载当前与快照关联的源单
        Map<String, Set<String>> srcBillIds = new HashMap<>();
        // Links from both the current row and its snapshot are gathered, so a source bill unlinked
        // by the edit is still loaded and can receive a negative amount. Links to source entities
        // with no matching rule are skipped.
        for (Long entryId : entryIds) {
            for (RowId sId : getLinks(linkItemContext.getRow(entryId), linkItemContext.getSnapshotRow(entryId))) {
                String srcEntityNumber = getTable(sId).getEntityNumber();
                if (srcRules.containsKey(srcEntityNumber)) {
                    srcBillIds.computeIfAbsent(srcEntityNumber, k -> new HashSet<>()).add(sId.getBillId().toString());
                }
            }
        }
        List<SourceBillInfo> sourceBillInfos = new ArrayList<>();
        // Yields one SourceBillInfo per source entity number. Each load starts network control on
        // its bill ids before reading.
        srcBillIds.forEach((srcEntityNumber, billIds) -> sourceBillInfos.add(loadSourceBills(srcEntityNumber, billIds)));

        // Table id of the target entry table, used as the tableId of every target RowId in this
        // batch.
        long tableId = ConvertMetaServiceHelper.loadTableDefine(trackerContext.getTargetMainType().getName(), entityKey)
                .getTableId();
        // One model is shared by all target rows. getValue rebinds its row context before each
        // evaluation.
        RowDataModel rowDataModel = new RowDataModel(entityKey, trackerContext.getTargetMainType());
        Map<SourceBillInfo, List<WRule>> srcWRules = new LinkedHashMap<>();
        for (Long entryId : entryIds) {
            DynamicObject row = linkItemContext.getRow(entryId);
            DynamicObject oldRow = linkItemContext.getSnapshotRow(entryId);
            // For a deleted row, where row is null, the bill id comes from the snapshot and the
            // WTRow carries a null entity row.
            WTRow tRow = new WTRow(new RowId(tableId, getBillId(row != null ? row : oldRow), entryId), row);
            // Tracker records come from current links only. A link removed by the edit is
            // therefore absent here, and BillTrackerBuilder.sync puts it in the delete list when
            // it diffs against history.
            for (RowId sId : getLinks(row)) {
                billTrackerBuilder.addBillTracker(new BillTracker(sId, tRow.getId()));
            }
            // Any entry with a snapshot sets the operation-level flag. Its links add the source
            // main table ids and bill ids to the historical sets.
            if (oldRow != null) {
                trackerOpContext.setHasSnapshot(true);
                for (RowId sId : getLinks(oldRow)) {
                    trackerOpContext.getHistSrcMainTableIds().add(BFTrackerDbService.getMainTableId(sId.getTableId()));
                    trackerOpContext.getHistSrcBillIds().add(sId.getBillId());
                }
            }
            for (SourceBillInfo sourceBillInfo : sourceBillInfos) {
                // Each sourceBillInfo was loaded for an entity number present in srcRules, so this
                // lookup relies on its main type name matching that number.
                for (WRuleCompiler rule : srcRules.get(sourceBillInfo.getMainType().getName()).values()) {
                    for (WRuleItemCompiler item : rule.getItems().values()) {
                        // Creates one WRule per target row, rule version and rule item, keyed by
                        // the item's source field. It is kept only if at least one linked source
                        // row got an amount.
                        WRule wRule = new WRule(tRow, rule.getRule().getVersionId(), item.getItem().getSourceField());
                        addSourceRows(wRule, item, sourceBillInfo, rowDataModel, row, oldRow);
                        if (!wRule.getExecuteSourceRows().isEmpty()) {
                            srcWRules.computeIfAbsent(sourceBillInfo, k -> new ArrayList<>()).add(wRule);
                        }
                    }
                }
            }
        }

        // Write-back runs per source entity only after every row of the batch is processed. Each
        // logic unit therefore receives all WRules for that source in one call, in row order.
        srcWRules.forEach((sourceBillInfo, wRules) -> {
            BillEntityType srcMainType = sourceBillInfo.getMainType();
            WriteBackContext writeBackContext = new WriteBackContext(trackerContext, linkItemContext, sourceBillInfo,
                    srcRules.get(srcMainType.getName()));
            RowDataModel srcRowDataModel = new RowDataModel(srcMainType.getName(), srcMainType);
            // Every unit created for the context receives the same source model and rule list, in
            // the order create returns them.
            for (AbstractWriteBackLogicUnit unit : AbstractWriteBackLogicUnit.create(writeBackContext)) {
                unit.doWriteBack(srcRowDataModel, wRules);
            }
        });
    }

    /**
     * Reuses the SourceBillInfo that trackerResult holds for the type, so bills cached by an
     * earlier batch are not fetched again. Only ids whose head is not yet cached are loaded. For
     * example, with ids {"5","7"} and bill 5 cached, only 7 is loaded. Then the heads and the rows
     * of every entity are added.
     */
    private SourceBillInfo loadSourceBills(String srcEntityNumber, Set<String> billIds) {
        BillEntityType srcMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(srcEntityNumber);
        SourceBillInfo sourceBillInfo = trackerResult.getSourceBillInfo(srcMainType);
        sourceBillInfo.startNetworkCtrl(billIds);
        Object[] newBillIds = billIds.stream().map(Long::valueOf).filter(id -> sourceBillInfo.getHeadObj(id) == null).toArray();
        DynamicObject[] heads = BusinessDataServiceHelper.load(newBillIds, srcMainType);
        sourceBillInfo.addHeadObjs(heads, false);
        ExtendedDataEntitySet dataSet = new ExtendedDataEntitySet();
        // Parse flattens the loaded heads into extended entities, so FindByEntityKey can return
        // the rows of each entity, head and entries alike.
        dataSet.Parse(heads, srcMainType);
        for (EntityType entityType : srcMainType.getAllEntities().values()) {
            sourceBillInfo.addEntryRowObjs(entityType, Arrays.stream(dataSet.FindByEntityKey(entityType.getName()))
                    .map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new), false);
        }
        return sourceBillInfo;
    }

    /**
     * Returns the union of the link rows of the given rows in argument order, ignoring null rows.
     * Each RowId is built from stableid, sbillid and sid. The set keeps one copy of a source row
     * linked from both the current row and the snapshot.
     */
    private Set<RowId> getLinks(DynamicObject... rows) {
        Set<RowId> links = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            if (row != null) {
                for (DynamicObject link : row.getDynamicObjectCollection(linkItemContext.getLinkSetItem().getLinkEntityKey())) {
                    links.add(new RowId(link.getLong("stableid"), link.getLong("sbillid"), link.getLong("sid")));
                }
            }
        }
        return links;
    }

    private static TableDefine getTable(RowId sId) {
        return ConvertMetaServiceHelper.loadTableDefine(sId.getTableId());
    }

    // 覆盖时写入新值
    private void addSourceRows(WRule wRule, WRuleItemCompiler item, SourceBillInfo sourceBillInfo, RowDataModel rowDataModel,
            DynamicObject row, DynamicObject oldRow) {
        // For each source row linked from the current row or the snapshot that belongs to this
        // source entity, computes the item value on both sides. An unlinked side counts as 0. For
        // example, qty 10 in the snapshot and 6 now gives -4, or 6 under Cover. A new link at 6
        // gives 6 either way.
        for (RowId sId : getLinks(row, oldRow)) {
            TableDefine table = getTable(sId);
            if (!table.getEntityNumber().equals(sourceBillInfo.getMainType().getName())) {
                continue;
            }
            BigDecimal value = getValue(rowDataModel, item, row, sId);
            BigDecimal oldValue = getValue(rowDataModel, item, oldRow, sId);
            EntityType srcEntityType = sourceBillInfo.getMainType().getAllEntities().get(table.getEntityKey());
            // The source row is looked up only when the value changed. A row that sourceBillInfo
            // does not hold also yields null, so that link gets no WSRow.
            DynamicObject srcRow = value.compareTo(oldValue) == 0 ? null : sourceBillInfo.getEntryRowObj(srcEntityType, sId.getEntryId());
            if (srcRow != null) {
                BigDecimal val = item.getItem().getWriteBackType() == WriteBackType.Cover ? value : value.subtract(oldValue);
                wRule.getExecuteSourceRows().put(sId, new WSRow(wRule, sId, srcRow, val));
            }
        }
    }

    // 目标行未关联该源行时为 0
    private BigDecimal getValue(RowDataModel rowDataModel, WRuleItemCompiler item, DynamicObject row, RowId sId) {
        // A null row has no links, so a deleted row, or a new row without a snapshot, contributes
        // 0 on that side.
        if (!getLinks(row).contains(sId)) {
            return BigDecimal.ZERO;
        }
        // Rebinds the shared model to this row, so the evaluation does not read the row from the
        // previous call.
        rowDataModel.setRowContext(row);
        return item.getValue(rowDataModel);
    }

    /**
     * Walks parent links up to the outermost DynamicObject, the bill head, and returns its primary
     * key. Called on a head row, it returns the row's own key.
     */
    private static Long getBillId(DynamicObject row) {
        DynamicObject bill = row;
        while (bill.getParent() instanceof DynamicObject) {
            bill = (DynamicObject) bill.getParent();
        }
        return (Long) bill.getPkValue();
    }
}
