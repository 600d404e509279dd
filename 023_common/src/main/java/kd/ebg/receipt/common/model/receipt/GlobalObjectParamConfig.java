package kd.ebg.receipt.common.model.receipt;

/**
 * One stored property (aqap_object_properties): object_id ("common_business" for tenant-wide
 * values, or e.g. an account number), object_name ("receipt", "ebg", a bank version id ...), key and
 * value.
 */
public class GlobalObjectParamConfig {

    private Long id;
    private String objectId;
    private String objectName;
    private String attrKey;
    private String attrValue;
    private String customID;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getAttrKey() {
        return attrKey;
    }

    public void setAttrKey(String attrKey) {
        this.attrKey = attrKey;
    }

    public String getAttrValue() {
        return attrValue;
    }

    public void setAttrValue(String attrValue) {
        this.attrValue = attrValue;
    }

    public String getCustomID() {
        return customID;
    }

    public void setCustomID(String customID) {
        this.customID = customID;
    }
}
