package kd.ebg.egf.common.model.bank;

/**
 * Stand-in for the gateway framework's bank-version list entry (a record of entity aqap_bd_bankversion): number = bank version id, enable "1"/"0".
 */
public class BankListEntity {
    private Long id;
    private String number;
    private String name;
    private String enable;
    private String customId;

    public BankListEntity() {
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

}
