package kd.bos.exception;

/**
 * Stand-in for the hosting platform's base runtime exception.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException() {
        super();
    }

    public KDException(String message) {
        super(message);
    }

    public KDException(String message, Throwable cause) {
        super(message, cause);
    }

    public KDException(Throwable cause) {
        super(cause);
    }
}
