package kd.sdk.ebg.trd.exception;

/**
 * Stand-in for the SDK's checked exception, thrown by SDK helpers (for example
 * {@link kd.sdk.ebg.trd.proxy.SDKPgpHelper}) when they cannot do their work.
 */
public class SDKException extends Exception {

    private static final long serialVersionUID = 1L;

    public SDKException(String message) {
        super(message);
    }

    public SDKException(String message, Throwable cause) {
        super(message, cause);
    }
}
