/*
 * Keeps the persisted copies of the target bills passed to a save, keyed by bill id, so that the
 * save can be undone. setContext fills the map from storage, getSnapshot reads it, and restore
 * walks the same bills again.
 */
package kd.bos.service.botp.track.opcontroller;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.helper.BFTrackerDbService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SaveOpController implements IOpController {

    private final DynamicObject[] dataEntities;
    private final Map<Long, DynamicObject> snapshots = new HashMap<>();

    public SaveOpController(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    // 须在目标单保存前调用
    @Override
    public void setContext(BFTrackerContext trackerContext, BFTrackerDbService dbService) {
        // Bills that have no primary key yet are skipped, so they get no snapshot.
        Object[] billIds = Arrays.stream(dataEntities).map(DynamicObject::getPkValue).filter(Objects::nonNull).toArray();
        for (DynamicObject snapshot : BusinessDataServiceHelper.load(billIds, trackerContext.getTargetMainType())) {
            // The map key is the loaded bill's own id, so getSnapshot and restore look it up by
            // the same Long.
            snapshots.put((Long) snapshot.getPkValue(), snapshot);
        }
    }

    @Override
    public DynamicObject getSnapshot(Long billId) {
        return snapshots.get(billId);
    }

    // 已存的恢复为快照，新单删除
    public void restore() {
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject snapshot = snapshots.get((Long) dataEntity.getPkValue());
            if (snapshot == null) {
                SaveServiceHelper.delete(dataEntity.getDataEntityType().getName(), new Object[] {dataEntity.getPkValue()});
            } else {
                SaveServiceHelper.save(new DynamicObject[] {snapshot});
            }
        }
    }
}
