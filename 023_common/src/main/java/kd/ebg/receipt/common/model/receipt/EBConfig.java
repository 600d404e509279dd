package kd.ebg.receipt.common.model.receipt;

/**
 * One configured value of a bank login: its key (fieldName), value and input type ("text",
 * "password" ...; passwords are stored encrypted with the row id as key).
 */
public class EBConfig {

    private Long id;
    private String bankVersionID;
    private String bankLoginID;
    private String customID;
    private String fieldName;
    private String fieldValue;
    private String configType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setBankVersionID(String bankVersionID) {
        this.bankVersionID = bankVersionID;
    }

    public void setBankLoginID(String bankLoginID) {
        this.bankLoginID = bankLoginID;
    }

    public void setCustomID(String customID) {
        this.customID = customID;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public String getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }
}
