package kd.ebg.egf.common.model.bank.login;

/**
 * Stand-in for the gateway framework's key of a bank login configuration item: the parameter key
 * (bank_config_id) and, when known, the bank version it belongs to.
 */
public class BankLoginConfigKey {
    private String bankVersionId;
    private String bankConfigId;

    public BankLoginConfigKey() {
    }

    public BankLoginConfigKey(String bankConfigId) {
        this.bankConfigId = bankConfigId;
    }

    public String getBankVersionId() {
        return bankVersionId;
    }

    public void setBankVersionId(String bankVersionId) {
        this.bankVersionId = bankVersionId;
    }

    public String getBankConfigId() {
        return bankConfigId;
    }

    public void setBankConfigId(String bankConfigId) {
        this.bankConfigId = bankConfigId;
    }

    @Override
    public String toString() {
        return bankConfigId;
    }
}
