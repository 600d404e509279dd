package kd.ebg.receipt.common.framework.receipt.constant;

/**
 * Kind of value of a configuration field. PASSWORD values are stored encrypted and decrypted when
 * read.
 */
public enum ConfigDataType {
    TEXT("text"),
    OPTON("option"),
    PASSWORD("password"),
    ;

    private final String name;

    ConfigDataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
