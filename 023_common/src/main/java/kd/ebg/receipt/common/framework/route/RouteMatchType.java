package kd.ebg.receipt.common.framework.route;

import java.util.Objects;
import java.util.regex.Pattern;

import kd.ebg.receipt.common.core.utils.EBGStringUtils;

/**
 * How a route's configured value is compared with the request's field value. The field value is
 * compared by its text; a null field value matches nothing.
 */
public enum RouteMatchType {
    /**
     * Equal text.
     */
    EQUALS("equals") {
        @Override
        public boolean match(String matchValue, Object fieldValue) {
            return fieldValue != null && Objects.equals(matchValue, String.valueOf(fieldValue));
        }
    },
    /**
     * The field text contains the configured value.
     */
    CONTAINS("contains") {
        @Override
        public boolean match(String matchValue, Object fieldValue) {
            return fieldValue != null && matchValue != null && String.valueOf(fieldValue).contains(matchValue);
        }
    },
    /**
     * The field text starts with the configured value.
     */
    STARTS_WITH("startsWith") {
        @Override
        public boolean match(String matchValue, Object fieldValue) {
            return fieldValue != null && matchValue != null && String.valueOf(fieldValue).startsWith(matchValue);
        }
    },
    /**
     * The field text is one of the configured values, separated by ",".
     */
    IN("in") {
        @Override
        public boolean match(String matchValue, Object fieldValue) {
            if (fieldValue == null || matchValue == null) {
                return false;
            }
            String text = String.valueOf(fieldValue);
            for (String value : matchValue.split(",")) {
                if (value.trim().equals(text)) {
                    return true;
                }
            }
            return false;
        }
    },
    /**
     * The whole field text matches the configured regular expression.
     */
    REGEX("regex") {
        @Override
        public boolean match(String matchValue, Object fieldValue) {
            return fieldValue != null && matchValue != null
                    && Pattern.compile(matchValue).matcher(String.valueOf(fieldValue)).matches();
        }
    },
    ;

    private final String code;

    RouteMatchType(String code) {
        this.code = code;
    }

    public abstract boolean match(String matchValue, Object fieldValue);

    /**
     * The type with that code or name (ignoring case); EQUALS when empty or unknown.
     */
    public static RouteMatchType getMatchType(String matchType) {
        if (EBGStringUtils.isEmpty(matchType)) {
            return EQUALS;
        }
        for (RouteMatchType type : values()) {
            if (type.code.equalsIgnoreCase(matchType) || type.name().equalsIgnoreCase(matchType)) {
                return type;
            }
        }
        return EQUALS;
    }
}
