package kd.ebg.egf.common.constant;

/**
 * Stand-in for the gateway framework's input types of a configuration item (how a bank login
 * parameter is entered and stored; stored in aqap_bank_login_config.config_type).
 */
public enum ConfigInputType {
    TEXT("text"),
    PASSWORD("password"),
    INTEGER("integer"),
    SELECT("select");

    private final String inputType;

    ConfigInputType(String inputType) {
        this.inputType = inputType;
    }

    public String getInputType() {
        return inputType;
    }
}
