package kd.ebg.receipt.common.framework.route;

import java.util.Objects;

/**
 * How a route's configured value is compared with the request's field value: by equal text; a
 * null field value matches nothing.
 */
public enum RouteMatchType {
    EQUALS;

    public boolean match(String matchValue, Object fieldValue) {
        return fieldValue != null && Objects.equals(matchValue, String.valueOf(fieldValue));
    }

    /**
     * EQUALS, the one type the routes use.
     */
    public static RouteMatchType getMatchType(String matchType) {
        return EQUALS;
    }
}
