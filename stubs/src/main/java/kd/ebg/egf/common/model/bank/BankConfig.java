package kd.ebg.egf.common.model.bank;

/**
 * Stand-in for the gateway framework's password/certificate configuration item of a bank version
 * (what a bank plug-in declares it needs besides the login parameters).
 */
public class BankConfig {
    /** Nothing in the project reads a declared item back, so the stand-in keeps none of it. */
    public BankConfig(String bankConfigId, String name, String type) {
    }
}
