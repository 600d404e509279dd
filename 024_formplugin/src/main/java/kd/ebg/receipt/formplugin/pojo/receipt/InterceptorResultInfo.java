package kd.ebg.receipt.formplugin.pojo.receipt;

/**
 * Outcome of a check run before a page opens: success, or failure with the message to show.
 */
public class InterceptorResultInfo {

    private boolean success;
    private String message;

    public InterceptorResultInfo(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static InterceptorResultInfo success() {
        return new InterceptorResultInfo(true, "");
    }

    public static InterceptorResultInfo fail(String message) {
        return new InterceptorResultInfo(false, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "InterceptorResultInfo{success=" + success + ", message='" + message + "'}";
    }
}
