package kd.ebg.receipt.common.framework.properties;

import java.util.Objects;

/**
 * Identity and display name of a property configuration: the id its items are stored under and
 * the name shown for it.
 */
public class PropertyName {

    private final String id;
    private final String name;

    public PropertyName(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PropertyName)) {
            return false;
        }
        PropertyName that = (PropertyName) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id + "(" + name + ")";
    }
}
