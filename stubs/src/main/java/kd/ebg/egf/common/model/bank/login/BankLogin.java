package kd.ebg.egf.common.model.bank.login;

/**
 * Stand-in for the gateway framework's bank login (front machine) model: a record of entity
 * aqap_bd_banklogin (see /work/tools/entities.md). The key holds the login id and the tenant.
 */
public class BankLogin {
    private Long id;
    private BankLoginKey key;
    private String name;
    private String bankVersionId;
    private String enable;
    private boolean deleted;

    public BankLogin() {
    }

    public void setId(Long id) {
        this.id = id;
    }

    public BankLoginKey getKey() {
        return key;
    }

    public void setKey(BankLoginKey key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBankVersionId() {
        return bankVersionId;
    }

    public void setBankVersionId(String bankVersionId) {
        this.bankVersionId = bankVersionId;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public String toString() {
        return "BankLogin{" + key + ", bankVersionId=" + bankVersionId + "}";
    }
}
