package kd.bos.service.botp.track.opcontroller;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.helper.BFTrackerDbService;

/**
 * 反写的操作控制：提供操作前的目标单快照，反写时先冲回快照的反写量
 */
public interface IOpController {

    void setContext(BFTrackerContext trackerContext, BFTrackerDbService dbService);

    /**
     * @return 操作前的目标单，没有时为 null
     */
    DynamicObject getSnapshot(Long billId);
}
