package kd.bos.exception;

/**
 * Stand-in for the hosting platform's base runtime exception.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
