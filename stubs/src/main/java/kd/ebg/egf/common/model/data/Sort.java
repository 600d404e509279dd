package kd.ebg.egf.common.model.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the gateway framework's sort specification of a paged query: an ordered list of
 * (property, direction) orders.
 */
public class Sort implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Order> orders;

    private Sort(List<Order> orders) {
        this.orders = Collections.unmodifiableList(new ArrayList<>(orders));
    }

    public static Sort by(Order... orders) {
        return new Sort(orders == null ? Collections.<Order>emptyList() : Arrays.asList(orders));
    }

    /** No ordering. */
    public static Sort unsorted() {
        return new Sort(Collections.<Order>emptyList());
    }

    public List<Order> toList() {
        return orders;
    }

    public enum Direction {
        ASC;

        public boolean isAscending() {
            return this == ASC;
        }
    }

    public static class Order implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Direction direction;
        private final String property;

        public Order(Direction direction, String property) {
            this.direction = direction == null ? Direction.ASC : direction;
            this.property = property;
        }

        public Direction getDirection() {
            return direction;
        }

        public String getProperty() {
            return property;
        }
    }
}
