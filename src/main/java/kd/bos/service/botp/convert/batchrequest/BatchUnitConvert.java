/*
 * Queues target-bill computations such as unit conversion while link data is filled in, and runs
 * them together when batchDo is called.
 */
package kd.bos.service.botp.convert.batchrequest;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.BillEntityType;

// 目标单的批量计算请求（如计量单位换算）：填写关联信息时排队，全部行填完后一次执行
public class BatchUnitConvert {
    private final BillEntityType targetMainType;
    private final List<Runnable> requests = new ArrayList<>();

    public BatchUnitConvert(BillEntityType targetMainType) {
        this.targetMainType = targetMainType;
    }

    public void addRequest(Runnable request) {
        requests.add(request);
    }

    // 依次执行排队的请求，执行过的请求不再保留
    public void batchDo() {
        // Copying and clearing before running lets a request queue new requests without a
        // ConcurrentModificationException; any such new requests wait for the next batchDo call.
        List<Runnable> queued = new ArrayList<>(requests);
        requests.clear();
        for (Runnable request : queued) {
            request.run();
        }
    }
}
