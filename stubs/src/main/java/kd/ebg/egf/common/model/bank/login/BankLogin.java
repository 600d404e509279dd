package kd.ebg.egf.common.model.bank.login;

/**
 * Stand-in for the gateway framework's bank login (front machine) model: a record of entity
 * aqap_bd_banklogin. The key holds the login id and the tenant.
 */
public class BankLogin {
    private BankLoginKey key;
    private String bankVersionId;

    public BankLogin() {
    }

    public BankLoginKey getKey() {
        return key;
    }

    public void setKey(BankLoginKey key) {
        this.key = key;
    }

    public String getBankVersionId() {
        return bankVersionId;
    }

    public void setBankVersionId(String bankVersionId) {
        this.bankVersionId = bankVersionId;
    }
}
