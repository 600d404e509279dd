package kd.ebg.receipt.common.framework.properties;

/**
 * Validates one value of a property item; true when the value is acceptable.
 */
@FunctionalInterface
public interface PropertyChecker {

    boolean check(String value);
}
