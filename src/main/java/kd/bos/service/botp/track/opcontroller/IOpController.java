package kd.bos.service.botp.track.opcontroller;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.helper.BFTrackerDbService;

/**
 * 反写的操作控制：提供操作前的目标单快照（没有时为 null）
 */
public interface IOpController {

    void setContext(BFTrackerContext trackerContext, BFTrackerDbService dbService);

    DynamicObject getSnapshot(Long billId);
}
