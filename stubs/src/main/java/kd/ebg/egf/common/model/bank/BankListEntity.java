package kd.ebg.egf.common.model.bank;

/**
 * Stand-in for the gateway framework's bank-version list entry (a record of entity aqap_bd_bankversion): number = bank version id, enable "1"/"0".
 */
public class BankListEntity {
    private String number;
    private String enable;

    public BankListEntity() {
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

}
