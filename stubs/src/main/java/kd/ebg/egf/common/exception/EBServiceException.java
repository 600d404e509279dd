package kd.ebg.egf.common.exception;

/**
 * Stand-in for the gateway framework's service exception: an unchecked exception with an optional
 * error code, thrown (through {@link EBExceiptionUtil}) when a bank call or a service step fails.
 */
public class EBServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public EBServiceException(String message) {
        this(message, null, null);
    }

    public EBServiceException(String message, String errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
