// Stand-in for the host platform's base runtime exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(Throwable cause, ErrorCode errorCode, Object... args) { super(format(errorCode, args), cause); }
    public KDException(ErrorCode errorCode, Object... args) { super(format(errorCode, args)); }
    KDException(String message, Throwable cause) { super(message, cause); }

    static String format(ErrorCode errorCode, Object... args) {
        String msg = errorCode.getMessage();
        if (args.length == 0) return msg;
        return args.length == 1 && !msg.contains("%s") ? String.valueOf(args[0]) : String.format(msg, args);
    }
}
