package kd.bos.service.botp.track;

/**
 * 异步执行一批的结果：失败时的异常
 */
public class BFTrackerBatchResult {

    private Throwable exception;

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }
}
