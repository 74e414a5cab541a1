/*
 * Contract for a per-operation controller in bill tracking: it is handed the tracker context and
 * database service, then serves earlier states of target bills by id.
 */
package kd.bos.service.botp.track.opcontroller;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.helper.BFTrackerDbService;

public interface IOpController {

    void setContext(BFTrackerContext trackerContext, BFTrackerDbService dbService);

    // 操作前的目标单，没有时为 null
    DynamicObject getSnapshot(Long billId);
}
