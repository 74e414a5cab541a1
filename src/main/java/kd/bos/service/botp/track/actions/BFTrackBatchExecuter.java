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
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.WriteBackType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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

/**
 * 一批目标行的反写：锁定并加载源单，按规则项算出新值与快照值，只反写差额，再执行各逻辑单元
 */
public class BFTrackBatchExecuter implements Callable<BFTrackerBatchResult> {

    private static final Log log = LogFactory.getLog(BFTrackBatchExecuter.class);

    private final BFTrackerContext trackerContext;
    private final BFTrackerOpContext trackerOpContext;
    private final LinkItemContext linkItemContext;
    private final BFTrackerBatchContext batchContext;
    private final BFTrackerResult trackerResult;
    private final BillTrackerBuilder billTrackerBuilder;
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
        Set<Long> entryIds = batchContext.getEntryIds() != null ? batchContext.getEntryIds()
                : linkItemContext.getFirstPageEntryIds();
        String entityKey = linkItemContext.getLinkSetItem().getParentEntityKey();
        log.info(String.format("BFTrackBatchExecuter: %s, batch %s, %s rows", entityKey, batchContext.getBatchCount(),
                entryIds.size()));

        // 本关联项的规则，按源单分组
        Map<String, Map<Long, WRuleCompiler>> srcRules = new LinkedHashMap<>();
        for (WRuleCompiler rule : trackerContext.getRules().values()) {
            if (entityKey.equals(rule.getRule().getTargetEntityKey())) {
                srcRules.computeIfAbsent(rule.getRule().getSourceEntityNumber(), k -> new LinkedHashMap<>())
                        .put(rule.getRule().getVersionId(), rule);
            }
        }
        // 各目标行当前与快照的关联源行
        Map<Long, Map<RowId, TableDefine>> links = new HashMap<>();
        Map<Long, Map<RowId, TableDefine>> oldLinks = new HashMap<>();
        Map<String, Set<String>> srcBillIds = new HashMap<>();
        for (Long entryId : entryIds) {
            links.put(entryId, getLinks(linkItemContext.getRow(entryId)));
            oldLinks.put(entryId, getLinks(linkItemContext.getSnapshotRow(entryId)));
            for (Map<RowId, TableDefine> rowLinks : Arrays.asList(links.get(entryId), oldLinks.get(entryId))) {
                rowLinks.forEach((sId, table) -> {
                    if (srcRules.containsKey(table.getEntityNumber())) {
                        srcBillIds.computeIfAbsent(table.getEntityNumber(), k -> new HashSet<>()).add(sId.billId().toString());
                    }
                });
            }
        }
        Map<String, SourceBillInfo> sourceBillInfos = new HashMap<>();
        for (Map.Entry<String, Set<String>> item : srcBillIds.entrySet()) {
            BillEntityType srcMainType = srcRules.get(item.getKey()).values().iterator().next().getSrcMainType();
            sourceBillInfos.put(item.getKey(), loadSourceBills(srcMainType, item.getValue()));
        }

        long tableId = ConvertMetaServiceHelper.loadTableDefine(trackerContext.getTargetMainType().getName(), entityKey)
                .getTableId();
        RowDataModel rowDataModel = new RowDataModel(entityKey, trackerContext.getTargetMainType());
        Map<String, List<WRule>> srcWRules = new LinkedHashMap<>();
        for (Long entryId : entryIds) {
            DynamicObject row = linkItemContext.getRow(entryId);
            DynamicObject oldRow = linkItemContext.getSnapshotRow(entryId);
            WTRow tRow = new WTRow(new RowId(tableId, getBillId(row != null ? row : oldRow), entryId), row);
            for (RowId sId : links.get(entryId).keySet()) {
                billTrackerBuilder.addBillTracker(new BillTracker(sId, tRow.getId()));
            }
            if (oldRow != null) {
                trackerOpContext.setHasSnapshot(true);
                for (RowId sId : oldLinks.get(entryId).keySet()) {
                    trackerOpContext.getHistSrcMainTableIds().add(BFTrackerDbService.getMainTableId(sId.tableId()));
                    trackerOpContext.getHistSrcBillIds().add(sId.billId());
                }
            }
            for (String srcEntityNumber : sourceBillInfos.keySet()) {
                for (WRuleCompiler rule : srcRules.get(srcEntityNumber).values()) {
                    for (WRuleItemCompiler item : rule.getItems().values()) {
                        WRule wRule = new WRule(tRow, rule.getRule().getVersionId(), item.getItem().getSourceField());
                        Map<RowId, BigDecimal> values = getValues(rowDataModel, item, row, links.get(entryId), srcEntityNumber);
                        Map<RowId, BigDecimal> oldValues = getValues(rowDataModel, item, oldRow, oldLinks.get(entryId),
                                srcEntityNumber);
                        addSourceRows(wRule, sourceBillInfos.get(srcEntityNumber), values, oldValues,
                                links.get(entryId), oldLinks.get(entryId));
                        if (!wRule.getExecuteSourceRows().isEmpty()) {
                            srcWRules.computeIfAbsent(srcEntityNumber, k -> new ArrayList<>()).add(wRule);
                        }
                    }
                }
            }
        }

        for (Map.Entry<String, List<WRule>> item : srcWRules.entrySet()) {
            SourceBillInfo sourceBillInfo = sourceBillInfos.get(item.getKey());
            WriteBackContext writeBackContext = new WriteBackContext(trackerContext, linkItemContext, sourceBillInfo,
                    srcRules.get(item.getKey()));
            RowDataModel srcRowDataModel = new RowDataModel(sourceBillInfo.getMainType().getName(), sourceBillInfo.getMainType());
            for (AbstractWriteBackLogicUnit unit : AbstractWriteBackLogicUnit.create(writeBackContext)) {
                unit.doWriteBack(srcRowDataModel, item.getValue());
            }
        }
    }

    /**
     * 锁定源单，加载尚未加载的源单并登记其各实体的行
     */
    private SourceBillInfo loadSourceBills(BillEntityType srcMainType, Set<String> billIds) {
        SourceBillInfo sourceBillInfo = trackerResult.getSourceBillInfo(srcMainType);
        sourceBillInfo.startNetworkCtrl(billIds);
        Object[] newBillIds = billIds.stream().map(Long::valueOf).filter(id -> sourceBillInfo.getHeadObj(id) == null).toArray();
        DynamicObject[] heads = BusinessDataServiceHelper.load(newBillIds, srcMainType);
        sourceBillInfo.addHeadObjs(heads, false);
        ExtendedDataEntitySet dataSet = new ExtendedDataEntitySet();
        dataSet.Parse(heads, srcMainType);
        for (EntityType entityType : srcMainType.getAllEntities().values()) {
            sourceBillInfo.addEntryRowObjs(entityType, Arrays.stream(dataSet.FindByEntityKey(entityType.getName()))
                    .map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new), false);
        }
        return sourceBillInfo;
    }

    /**
     * 目标行的关联源行（源表、源单、源行）及源表定义
     */
    private Map<RowId, TableDefine> getLinks(DynamicObject row) {
        Map<RowId, TableDefine> links = new LinkedHashMap<>();
        if (row != null) {
            for (DynamicObject link : row.getDynamicObjectCollection(linkItemContext.getLinkSetItem().getLinkEntityKey())) {
                RowId sId = new RowId(link.getLong("stableid"), link.getLong("sbillid"), link.getLong("sid"));
                links.put(sId, ConvertMetaServiceHelper.loadTableDefine(sId.tableId()));
            }
        }
        return links;
    }

    /**
     * 规则项在目标行上的值，记到该行关联的每个源行（限该源单类型）
     */
    private Map<RowId, BigDecimal> getValues(RowDataModel rowDataModel, WRuleItemCompiler item, DynamicObject row,
            Map<RowId, TableDefine> links, String srcEntityNumber) {
        Map<RowId, BigDecimal> values = new HashMap<>();
        BigDecimal value = null;
        for (Map.Entry<RowId, TableDefine> link : links.entrySet()) {
            if (link.getValue().getEntityNumber().equals(srcEntityNumber)) {
                if (value == null) {
                    rowDataModel.setRowContext(row);
                    value = item.getValue(rowDataModel);
                }
                values.put(link.getKey(), value);
            }
        }
        return values;
    }

    /**
     * 值有变化的源行待反写：增减写入新值与快照值之差，覆盖写入新值（关联已删除时为 0）
     */
    private void addSourceRows(WRule wRule, SourceBillInfo sourceBillInfo, Map<RowId, BigDecimal> values,
            Map<RowId, BigDecimal> oldValues, Map<RowId, TableDefine> links, Map<RowId, TableDefine> oldLinks) {
        WRuleItemCompiler item = trackerContext.getRules().get(wRule.getRuleVerId()).getItems().get(wRule.getRuleItemId());
        Set<RowId> sIds = new LinkedHashSet<>(values.keySet());
        sIds.addAll(oldValues.keySet());
        for (RowId sId : sIds) {
            BigDecimal value = values.getOrDefault(sId, BigDecimal.ZERO);
            BigDecimal oldValue = oldValues.getOrDefault(sId, BigDecimal.ZERO);
            if (value.compareTo(oldValue) == 0) {
                continue;
            }
            TableDefine table = links.containsKey(sId) ? links.get(sId) : oldLinks.get(sId);
            EntityType srcEntityType = sourceBillInfo.getMainType().getAllEntities().get(table.getEntityKey());
            DynamicObject srcRow = sourceBillInfo.getEntryRowObj(srcEntityType, sId.entryId());
            if (srcRow != null) {
                BigDecimal val = item.getItem().getWriteBackType() == WriteBackType.Cover ? value : value.subtract(oldValue);
                wRule.getExecuteSourceRows().put(sId, new WSRow(wRule, sId, srcRow, val));
            }
        }
    }

    private static Long getBillId(DynamicObject row) {
        DynamicObject bill = row;
        while (bill.getParent() instanceof DynamicObject) {
            bill = (DynamicObject) bill.getParent();
        }
        return (Long) bill.getPkValue();
    }
}
