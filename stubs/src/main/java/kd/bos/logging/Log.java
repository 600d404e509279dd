package kd.bos.logging;

/**
 * Stand-in for the hosting platform's logger interface (implemented over slf4j by
 * {@link LogFactory}).
 */
public interface Log {
}
