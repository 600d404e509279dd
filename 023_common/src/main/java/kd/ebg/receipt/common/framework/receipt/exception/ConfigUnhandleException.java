package kd.ebg.receipt.common.framework.receipt.exception;

/**
 * A configuration class could not be built (missing annotation, no access, bad value ...).
 */
public class ConfigUnhandleException extends RuntimeException {

    public ConfigUnhandleException(String message) {
        super(message);
    }

    public ConfigUnhandleException(Throwable cause) {
        super(cause);
    }
}
