package kd.ebg.egf.common.model.bank;

/**
 * Stand-in for the gateway framework's password/certificate configuration item of a bank version
 * (what a bank plug-in declares it needs besides the login parameters).
 */
public class BankConfig {
    private String bankConfigId;
    private String name;
    private String type;

    public BankConfig(String bankConfigId, String name, String type) {
        this.bankConfigId = bankConfigId;
        this.name = name;
        this.type = type;
    }
}
