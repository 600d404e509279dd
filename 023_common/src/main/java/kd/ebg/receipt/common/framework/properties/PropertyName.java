package kd.ebg.receipt.common.framework.properties;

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
}
