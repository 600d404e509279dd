package kd.ebg.egf.common.model.bank;

/**
 * Stand-in for the gateway framework's password/certificate configuration item of a bank version
 * (what a bank plug-in declares it needs besides the login parameters).
 */
public class BankConfig {
    private String bankConfigId;
    private String name;
    private String type;
    private String desc;

    public BankConfig() {
    }

    public BankConfig(String bankConfigId, String name, String type) {
        this.bankConfigId = bankConfigId;
        this.name = name;
        this.type = type;
    }

    public String getBankConfigId() {
        return bankConfigId;
    }

    public void setBankConfigId(String bankConfigId) {
        this.bankConfigId = bankConfigId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
