/*
 * Routes requests that can be batched while values are fetched: with a batch executor set, each
 * request is queued there, otherwise it runs at once.
 */
package kd.bos.service.botp.convert.batchrequest;

// 批量请求管理：取值时需要批量处理的请求交给对应的批量执行器排队
public class BatchRequestManager {
    /**
     * Null until setBatchUnitConvert is called; while null, every request runs immediately on the
     * calling thread.
     */
    private BatchUnitConvert batchUnitConvert;

    public void setBatchUnitConvert(BatchUnitConvert batchUnitConvert) {
        this.batchUnitConvert = batchUnitConvert;
    }

    // 有批量执行器时排队，否则立即执行
    public void addUnitConvertRequest(Runnable request) {
        if (batchUnitConvert == null) {
            request.run();
        } else {
            batchUnitConvert.addRequest(request);
        }
    }
}
