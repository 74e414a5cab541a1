// Stand-in for the host platform's predefined error codes.
package kd.bos.exception;

public final class BosErrorCode {
    public static final ErrorCode expressionParseFailed = new ErrorCode("bos.expressionParseFailed", "Expression parse failed");
    public static final ErrorCode executeBatch = new ErrorCode("bos.executeBatch", "Batch execution failed: %s");
}
