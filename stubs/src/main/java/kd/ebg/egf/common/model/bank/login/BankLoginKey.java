package kd.ebg.egf.common.model.bank.login;

/**
 * Stand-in for the gateway framework's bank login key: bank login id plus the tenant (custom id) it belongs to.
 */
public class BankLoginKey {
    private String bankLoginId;
    private String customId;

    public BankLoginKey() {
    }

    public BankLoginKey(String bankLoginId, String customId) {
        this.bankLoginId = bankLoginId;
        this.customId = customId;
    }

    public String getBankLoginId() {
        return bankLoginId;
    }

    public void setBankLoginId(String bankLoginId) {
        this.bankLoginId = bankLoginId;
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }
}
