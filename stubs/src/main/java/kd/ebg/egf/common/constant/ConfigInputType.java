package kd.ebg.egf.common.constant;

/**
 * Stand-in for the gateway framework's input types of a configuration item (how a bank login
 * parameter is entered and stored; stored in aqap_bank_login_config.config_type).
 */
public enum ConfigInputType {
    TEXT("text"),
    PASSWORD("password"),
    INTEGER("integer"),
    SELECT("select"),
    UPLOAD("upload");

    private final String inputType;

    ConfigInputType(String inputType) {
        this.inputType = inputType;
    }

    public String getInputType() {
        return inputType;
    }

    /** The type with this input type (case ignored), or null. */
    public static ConfigInputType fromInputType(String inputType) {
        for (ConfigInputType t : values()) {
            if (t.inputType.equalsIgnoreCase(inputType)) {
                return t;
            }
        }
        return null;
    }
}
