/*
 * Builds the tracking context from the first entity's type, then captures snapshots, saves the
 * bills, tracks links and writes the tracker records. On a runtime failure after saving, the bills
 * are restored. Once tracking has started, the source data mutexes are released on every exit
 * path.
 */
package kd.bos.service.botp.track;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.track.bizentity.SourceBillInfo;
import kd.bos.service.botp.track.helper.BFTrackerDbService;
import kd.bos.service.botp.track.opcontroller.SaveOpController;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 保存同一类型的目标单并反写源单；失败（如超额）时目标单还原、源单不变，异常抛出 */
public class BFTrackerService {

    private static final Log log = LogFactory.getLog(BFTrackerService.class);

    public static BFTrackerResult save(DynamicObject[] dataEntities, OperateOption option) {
        BFTrackerResult trackerResult = new BFTrackerResult();
        // Null or empty input returns an empty result without saving anything.
        if (dataEntities == null || dataEntities.length == 0) {
            return trackerResult;
        }
        BFTrackerContext trackerContext = new BFTrackerContext((BillEntityType) dataEntities[0].getDataEntityType(),
                BFTrackerContext.OpType.Save, option);
        BFTrackerDbService dbService = new BFTrackerDbService();
        SaveOpController opController = new SaveOpController(dataEntities);
        // 构造时操作控制读取快照，须在保存之前
        BFTracker tracker = new BFTracker(trackerContext, trackerResult, opController, dbService);
        // The save sits before the try, so a failure here skips both restore and mutex release.
        SaveServiceHelper.save(dataEntities);
        try {
            tracker.execute(dataEntities);
            dbService.save(trackerResult);
        } catch (RuntimeException e) {
            // Only a RuntimeException triggers restore, and the exception is rethrown unchanged.
            opController.restore();
            throw e;
        } finally {
            for (SourceBillInfo sourceBillInfo : trackerResult.getSourceBillInfos()) {
                StringBuilder errMsg = new StringBuilder();
                // A failed release is logged rather than thrown, so it cannot replace an exception
                // that is already propagating.
                if (!sourceBillInfo.releaseDataMutex(errMsg)) {
                    log.error(errMsg.toString());
                }
            }
        }
        return trackerResult;
    }
}
