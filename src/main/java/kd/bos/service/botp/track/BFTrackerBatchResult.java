/*
 * Carries the failure of one tracking batch; the exception is null until it is set.
 */
package kd.bos.service.botp.track;

public class BFTrackerBatchResult {

    private Throwable exception;

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }
}
