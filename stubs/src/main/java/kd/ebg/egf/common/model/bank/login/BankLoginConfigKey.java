package kd.ebg.egf.common.model.bank.login;

/**
 * Stand-in for the gateway framework's key of a bank login configuration item: the parameter key
 * (bank_config_id).
 */
public class BankLoginConfigKey {
    private String bankConfigId;

    public BankLoginConfigKey(String bankConfigId) {
        this.bankConfigId = bankConfigId;
    }

    public String getBankConfigId() {
        return bankConfigId;
    }

    @Override
    public String toString() {
        return bankConfigId;
    }
}
