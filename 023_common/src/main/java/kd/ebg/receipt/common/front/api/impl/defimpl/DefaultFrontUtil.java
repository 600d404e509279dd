/*
 * Declares an empty public class with no fields, methods or state.
 */
package kd.ebg.receipt.common.front.api.impl.defimpl;

public class DefaultFrontUtil {
}
