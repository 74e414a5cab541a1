/*
 * Per-operation state for tracking. It holds the operation controller, plus the bill ids, data
 * entities and snapshot flag that callers set. Two sets collect historic source main table ids and
 * source bill ids. getBillNo maps an id back to its bill number using the loaded data entities.
 */
package kd.bos.service.botp.track;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.service.botp.track.opcontroller.IOpController;

public class BFTrackerOpContext {

    private final BFTrackerContext trackerContext;
    private final IOpController opController;
    private Long[] billIds;
    private DynamicObject[] dataEntities;
    private boolean hasSnapshot;
    private final Set<Long> histSrcMainTableIds = new HashSet<>();
    private final Set<Long> histSrcBillIds = new HashSet<>();

    public BFTrackerOpContext(BFTrackerContext trackerContext, IOpController opController) {
        this.trackerContext = trackerContext;
        this.opController = opController;
    }

    public IOpController getOpController() {
        return opController;
    }

    public Long[] getBillIds() {
        return billIds;
    }

    public void setBillIds(Long[] billIds) {
        this.billIds = billIds;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public boolean isHasSnapshot() {
        return hasSnapshot;
    }

    public void setHasSnapshot(boolean hasSnapshot) {
        this.hasSnapshot = hasSnapshot;
    }

    public Set<Long> getHistSrcMainTableIds() {
        return histSrcMainTableIds;
    }

    public Set<Long> getHistSrcBillIds() {
        return histSrcBillIds;
    }

    // 无编号字段时为单据 id
    public String getBillNo(Long billId) {
        // setDataEntities must be called first, because the loop reads the array; billId must not
        // be null.
        String billNoKey = trackerContext.getTargetMainType().getBillNo();
        for (DynamicObject dataEntity : dataEntities) {
            // A match with a blank bill-number key falls through. With no match, the id text is
            // returned, so 1001 gives "1001".
            if (billId.equals(dataEntity.getPkValue()) && StringUtils.isNotBlank(billNoKey)) {
                return dataEntity.getString(billNoKey);
            }
        }
        return String.valueOf(billId);
    }
}
