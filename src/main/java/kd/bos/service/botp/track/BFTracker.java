/*
 * Drives write-back for a set of target bills. execute stores their ids and entities in the shared
 * operation context and runs CheckRowsHandle.checkMoreThanRows on them. For each link-set item it
 * then builds a LinkItemContext, points the plugin proxy at that item and runs it. executeLinkItem
 * pages the linked entries, and batchExecuteSync runs one BFTrackBatchExecuter per page, in order
 * on the calling thread, all sharing trackerResult and billTrackerHelper. After every item has
 * run, historical bill trackers are loaded when needed, billTrackerHelper.sync yields add and
 * delete sets, and applyBillTracker assigns ids and records them in trackerResult.
 */
package kd.bos.service.botp.track;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.botp.log.BOTPLog;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.service.botp.track.actions.BFTrackBatchExecuter;
import kd.bos.service.botp.track.bizentity.AED;
import kd.bos.service.botp.track.bizentity.BillTracker;
import kd.bos.service.botp.track.helper.BFTrackerDbService;
import kd.bos.service.botp.track.helper.BillTrackerBuilder;
import kd.bos.service.botp.track.helper.CheckRowsHandle;
import kd.bos.service.botp.track.opcontroller.IOpController;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * BOTP反写引擎基类，处理反写的执行流程
 * 
 */
class BFTracker {

    /**
     * Label for the endMethod calls in executeLinkItem; it matches the literal passed to
     * beginMethod there.
     */
    private static final String BFTRACKER_EXECUTE_LINK_ITEM =
			"BFTracker.executeLinkItem(linkItemContext)";
    /**
     * 上下文
     */
    protected BFTrackerContext trackerContext;


    /**
     * 操作上下文
     */
    protected BFTrackerOpContext trackerOpContext;

    /**
     * 目标实体的mainType
     */
    protected String targetEntityNumber;

    /**
     * 反写服务记录结果
     */
    protected BFTrackerResult trackerResult;

    /**
     * 反写服务提供者
     */
    protected BFTrackerDbService dbService;

    /**
     * Built from dbService in the constructor and passed to every batch executer; execute loads
     * history into it and calls sync once, after all link items.
     */
    protected BillTrackerBuilder billTrackerHelper;

    /**
     * Custom parameter key read by getCustomParamAppendEntryRow; when it is absent the flag
     * defaults to true.
     */
    private static final String CUSTOM_PARAM_KEY_APPEND_ENTRYROW = "botpAppendEntryRowCtr";


    /**
     * Fixed pool of 32 threads shared by all instances; within this class only batchExecuteAsync
     * submits to it.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("BFTracker", 32);

    public BFTracker(BFTrackerContext trackerContext, BFTrackerResult trackerResult,
				IOpController opController, BFTrackerDbService dbService) {

        this.trackerContext = trackerContext;
        this.trackerResult = trackerResult;
        this.dbService = dbService;
        this.trackerOpContext = new BFTrackerOpContext(this.trackerContext, opController);

        // The operation context is created before this check, so it exists even when setup is
        // skipped; with a null context, controller or db service, targetEntityNumber and
        // billTrackerHelper stay null.
        if (this.trackerContext == null || opController == null || this.dbService == null){
            return;
        }
        // The controller receives the context and db service before any link item runs.
        this.trackerOpContext.getOpController().setContext(this.trackerContext,
					this.dbService);
        this.targetEntityNumber = this.trackerContext.getTargetMainType().getName();
        this.billTrackerHelper = new BillTrackerBuilder(this.dbService);
    }

    /**
     * 执行反写服务单据逻辑
     * 
     * @param dataEntities 目标单动态实体
     */
    public void execute(final DynamicObject[] dataEntities) {
        trackerContext.getOperateLog().beginMethod("BFTracker.execute(dataEntities)",
				null);

        // Ids keep the order of dataEntities; each primary key must be a Long, or the cast throws
        // ClassCastException.
        Long[] billIds = new Long[dataEntities.length];
        int i = 0;
        for (DynamicObject dataEntity : dataEntities) {
            billIds[i] = (Long) dataEntity.getPkValue();
            i++;
        }

        // step 1. 准备工作
        trackerOpContext.setBillIds(billIds);
        trackerOpContext.setDataEntities(dataEntities);
        // Cleared before the link items run and read after the loop to decide whether historical
        // trackers are loaded, so it must be set during the loop to have effect.
        trackerOpContext.setHasSnapshot(false);

        // 限制分录行数
        CheckRowsHandle.checkMoreThanRows(trackerContext, dataEntities);

        // step 2. 获得反写关联，并执行反写
        for (LinkSetItemElement linkSetItem : trackerContext.getLinkSet().getItems()) {
            // Each link-set item gets its own LinkItemContext, and the plugin proxy is re-targeted
            // to that item before it runs.
            LinkItemContext linkItemContext = LinkItemContext.create(trackerContext,
					trackerOpContext, linkSetItem);
            trackerContext.getPlugInProxy().setContext(
					trackerContext.getTargetSubMainType(), trackerContext.getOpType().name(),
                    linkSetItem);
            executeLinkItem(linkItemContext);
        }

        // 单据做了快照（或支持增行保存），则需要同步billtracker
        if (trackerOpContext.isHasSnapshot() || getCustomParamAppendEntryRow() && isAppendEntryRow()) {
            // Reached when a snapshot was taken, or when both the custom parameter and the
            // bos_save_appendentryrows option are true; because && binds tighter than ||, a
            // snapshot alone is enough.
            TableDefine mainTableDefine = ConvertMetaServiceHelper
					.loadTableDefine(targetEntityNumber, targetEntityNumber);

            Long mainTableId = mainTableDefine.getTableId();
            // Sets drop duplicate source table and bill ids gathered across link items and
            // batches.
            Set<Long> sMainTableIds = new HashSet<Long>(trackerOpContext.getHistSrcMainTableIds());
            Set<Long> sBillIds = new HashSet<Long>(trackerOpContext.getHistSrcBillIds());

            // Existing trackers linking the recorded sources to these target bills are read and
            // loaded into the builder so that sync can compare against them.
            List<Object> histBillTrackerObjs = this.dbService.readBillTracker(sMainTableIds, sBillIds,
                    mainTableId, billIds);
            this.billTrackerHelper.buildHistBillTracker(histBillTrackerObjs);
        }

        // 同步billTracker
        AED<BillTracker> aedBillTracker = this.billTrackerHelper.sync();

        // 应用到tracker result
        applyBillTracker(aedBillTracker);


        trackerContext.getOperateLog().endMethod("BFTracker.execute(dataEntities)", null);
    }


    /**
     * 重试日志，当前为空实现
     * 
     * @param wbLogs 待重试的日志实体
     */
    public void retry(BOTPLog[] wbLogs) {

    }

    /**
     * Builds its log message only when write logging is on; it shows the controller, the link
     * item, the count of bill ids, the first id, and an ellipsis when there are more.
     */
    private void executeLinkItem(final LinkItemContext linkItemContext) {
        if (trackerContext.getOperateLog().isWriteLog()) {
            String msg = String.format("BFTracker.executeLinkItem(linkItemContext): opControler ="
						+ "%s, linkSetItem = %s, billids(%s) = %s",
					trackerOpContext.getOpController().getClass().getSimpleName(),
					linkItemContext.getLinkSetItem().getParentEntityKey(),
					trackerOpContext.getBillIds().length, trackerOpContext.getBillIds()[0])
					+ (trackerOpContext.getBillIds().length > 1 ? "..." : "");
            trackerContext.getOperateLog().beginMethod("BFTracker.executeLinkItem(linkItemContext)",
					msg);
        }

        // 根据关联，查出待处理的单据ID
        linkItemContext.splitPage(trackerOpContext.getDataEntities());
        // No entries of the current entities link through this item, so no batch runs.
        if (linkItemContext.isEmpty()) {
            trackerContext.getOperateLog().endMethod(BFTRACKER_EXECUTE_LINK_ITEM,
					"BFTracker.executeLinkItem(linkItemContext) return beacuse of entityIds is empty");
            return;
        }

        // 同步分批执行
        batchExecuteSync(linkItemContext);
        trackerContext.getOperateLog().endMethod(BFTRACKER_EXECUTE_LINK_ITEM, null);
    }

    /**
     * 批量同步执行
     * 
     * @param linkItemContext 上下文
     */
    private void batchExecuteSync(final LinkItemContext linkItemContext) {

        // Every executer is created before any runs, so paging finishes first; the first batch
        // context carries null entry ids, and each later one carries the set returned by
        // getNextPageEntryIds.
        List<BFTrackBatchExecuter> executers = new ArrayList<BFTrackBatchExecuter>(2);

        // batchCount ends as the total number of batches; for example, two non-empty extra pages
        // give 3, and the progress tip reads 1/3, 2/3, then 3/3.
        int batchCount = 1;
        BFTrackerBatchContext batchContext = new BFTrackerBatchContext(batchCount, null);
        BFTrackBatchExecuter batchExecuter = new BFTrackBatchExecuter(RequestContext.get(),
				trackerContext, trackerOpContext, linkItemContext, batchContext, trackerResult,
				billTrackerHelper);
        batchExecuter.setSyncExecute(true);
        executers.add(batchExecuter);

        Set<Long> entryIds = linkItemContext.getNextPageEntryIds();
        // Paging stops at the first empty set returned by getNextPageEntryIds.
        while (!entryIds.isEmpty()) {
            batchCount++;

            batchContext = new BFTrackerBatchContext(batchCount, entryIds);
            batchExecuter = new BFTrackBatchExecuter(RequestContext.get(), trackerContext,
					trackerOpContext, linkItemContext, batchContext, trackerResult,
					billTrackerHelper);
            batchExecuter.setSyncExecute(true);
            executers.add(batchExecuter);

            entryIds = linkItemContext.getNextPageEntryIds();
        }

        // Batches run one after another on this thread; an exception from doActions propagates at
        // once and the remaining batches do not run.
        int finishBatchCount = 0;
        for (BFTrackBatchExecuter executer : executers) {
            executer.doActions();
            finishBatchCount++;
            // 刷新一下页面
            trackerContext.setProgressTip(String.format(
					ResManager.loadKDString("分批反写，已完成第 %1$s/%2$s 批", "BFTracker_0",
							"bos-mservice-botp", new Object[0]),
					finishBatchCount, batchCount));
        }
    }

    /**
     * 批量异步执行
     * 
     * @param linkItemContext 上下文
     */
    private void batchExecuteAsync(final LinkItemContext linkItemContext) {

        // Pages the entries the same way as batchExecuteSync, but submits each executer to the
        // shared pool without setSyncExecute, so batches may run concurrently.
        List<Future<BFTrackerBatchResult>> results = new ArrayList<Future<BFTrackerBatchResult>>(
				10);

        int batchCount = 1;
        BFTrackerBatchContext batchContext = new BFTrackerBatchContext(batchCount, null);
        BFTrackBatchExecuter batchExecuter = new BFTrackBatchExecuter(RequestContext.get(),
				trackerContext, trackerOpContext, linkItemContext, batchContext, trackerResult,
				billTrackerHelper);
        Future<BFTrackerBatchResult> ret = threadPool.submit(batchExecuter);
        results.add(ret);

        Set<Long> entryIds = linkItemContext.getNextPageEntryIds();
        while (!entryIds.isEmpty()) {
            batchCount++;

            batchContext = new BFTrackerBatchContext(batchCount, entryIds);
            batchExecuter = new BFTrackBatchExecuter(RequestContext.get(), trackerContext,
					trackerOpContext, linkItemContext, batchContext, trackerResult,
					billTrackerHelper);
            ret = threadPool.submit(batchExecuter);
            results.add(ret);

            entryIds = linkItemContext.getNextPageEntryIds();
        }

        int finishBatchCount = 0;
        List<BFTrackerBatchResult> realResults = new ArrayList<BFTrackerBatchResult>(
				results.size());
        // Futures are awaited in submission order. Any failure or interruption is stored in a new
        // BFTrackerBatchResult instead of being thrown, so every batch is waited on before an
        // error surfaces.
        for (Future<BFTrackerBatchResult> result : results) {
            BFTrackerBatchResult batchResult = null;
            try {
                batchResult = result.get();
            } catch (InterruptedException ex) {
                batchResult = new BFTrackerBatchResult();
                batchResult.setException(ex);
            } catch (Throwable ex) {
                batchResult = new BFTrackerBatchResult();
                batchResult.setException(ex);
            }
            realResults.add(batchResult);
            finishBatchCount++;
            // 刷新一下页面
            trackerContext.setProgressTip(String.format(
					ResManager.loadKDString("分批反写，已完成第 %1$s/%2$s 批", "BFTracker_0",
							"bos-mservice-botp", new Object[0]),
                    finishBatchCount, batchCount));
        }

        // Only the first failing result in submission order is rethrown: a stored KDBizException
        // is re-created from its message alone, and any other exception is wrapped in KDException
        // with the executeBatch code.
        for (BFTrackerBatchResult realResult : realResults) {
            if (realResult.getException() instanceof KDBizException) {
                throw new KDBizException(realResult.getException().getMessage());
            } else {
                if (realResult.getException() != null) {
                    throw new KDException(realResult.getException(), BosErrorCode.executeBatch,
							realResult.getException().getMessage());
                }
            }
        }
    }

    /**
     * BillTracker，更新到结果中
     * 
     * @param aed BillTracker增删改集合
     */
    private void applyBillTracker(final AED<BillTracker> aed) {

        // Added trackers receive fresh global ids in place before being handed to trackerResult as
        // new rows.
        List<BillTracker> billTrackers = new ArrayList<BillTracker>(aed.getAddList().size());
        for (BillTracker billTracker : aed.getAddList()) {
            long id = DBServiceHelper.genGlobalLongId();
            billTracker.setId(id);
            billTrackers.add(billTracker);
        }
        trackerResult.addNewBillTrackers(billTrackers);

        // Deleted trackers are reported twice, once as a list of their existing ids and once as
        // the objects themselves.
        List<Long> delIds = new ArrayList<Long>(aed.getDeleteList().size());
        List<BillTracker> delBillTracker = new ArrayList<>(aed.getDeleteList().size());
        for (BillTracker billTracker : aed.getDeleteList()) {
            delIds.add(billTracker.getId());
            delBillTracker.add(billTracker);
        }
        trackerResult.addDelBillTrackerIds(delIds);
        trackerResult.addDelBillTrackers(delBillTracker);

    }

    /**
     * False when the context has no option; otherwise only the text true, in any case, enables
     * append-row saving.
     */
    private boolean isAppendEntryRow() {
        // 是否支持增行保存
        boolean appendEntryRow = false;
        if (this.trackerContext.getOption() != null) {
            appendEntryRow = Boolean.parseBoolean(this.trackerContext.getOption()
                    .getVariableValue("bos_save_appendentryrows",
                            String.valueOf(false)));
        }
        return appendEntryRow;
    }

    /**
     * Read from the parameter cache on each call. A missing map or key leaves the flag true, so
     * the append-row path then depends only on isAppendEntryRow; a present value is parsed by
     * Boolean.parseBoolean.
     */
    private boolean getCustomParamAppendEntryRow() {
        boolean checkParamFlag = true;
        ParameterReaderServiceImpl service = new ParameterReaderServiceImpl();
        Set<String> set = new HashSet<String>(1);
        set.add(CUSTOM_PARAM_KEY_APPEND_ENTRYROW);
        CustomParam customParam = new CustomParam(set);
        Map<String, String> map = service.loadCustomParameterFromCache(customParam);
        if (map != null && map.get(CUSTOM_PARAM_KEY_APPEND_ENTRYROW) != null) {
            checkParamFlag = Boolean.parseBoolean(map.get(CUSTOM_PARAM_KEY_APPEND_ENTRYROW));
        }
        return checkParamFlag;
    }
}
