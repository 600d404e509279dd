package kd.ebg.egf.common.exception;

/**
 * Stand-in for the gateway framework's exception factory. Every method builds (does not throw) an
 * {@link EBServiceException}; callers write {@code throw EBExceiptionUtil.serviceException(...)}.
 * Pre-check and connection failures carry the error codes "PRE_CHECK" and "CONNECTION".
 */
public final class EBExceiptionUtil {

    public static final String PRE_CHECK = "PRE_CHECK";
    public static final String CONNECTION = "CONNECTION";

    private EBExceiptionUtil() {
    }

    public static EBServiceException serviceException(String message) {
        return new EBServiceException(message);
    }

    public static EBServiceException serviceException(String message, Throwable cause) {
        String code = cause instanceof EBServiceException ? ((EBServiceException) cause).getErrorCode() : null;
        return new EBServiceException(message, code, cause);
    }

    public static EBServiceException serviceException(String message, String errorCode, Throwable cause) {
        return new EBServiceException(message, errorCode, cause);
    }

    /** Wraps a failure; a service exception is passed on unchanged. */
    public static EBServiceException serviceException(Throwable cause) {
        if (cause instanceof EBServiceException) {
            return (EBServiceException) cause;
        }
        String message = cause == null ? null : cause.getMessage();
        if (message == null && cause != null) {
            message = cause.toString();
        }
        return new EBServiceException(message, null, cause);
    }

    /** A request rejected before any bank call (invalid input or state). */
    public static EBServiceException preCheckException(String message) {
        return new EBServiceException(message, PRE_CHECK, null);
    }

    /** A connection could not be made or used. */
    public static EBServiceException connectionException(String message) {
        return new EBServiceException(message, CONNECTION, null);
    }

    /** The stack trace as text, one frame per line. */
    public static String stackTraceString(StackTraceElement[] stackTrace) {
        StringBuilder sb = new StringBuilder();
        if (stackTrace != null) {
            for (StackTraceElement e : stackTrace) {
                sb.append("\tat ").append(e).append(System.lineSeparator());
            }
        }
        return sb.toString();
    }
}
