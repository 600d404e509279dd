package kd.ebg.egf.common.model.properties;

import java.io.Serializable;

/**
 * Stand-in for the gateway framework's object property: one key/value attribute (attr_key,
 * attr_value) of an object (object_name, object_id), a record of entity aqap_object_properties.
 */
public class ObjectProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String objectName;
    private String objectID;
    private String attrKey;
    private String attrValue;
    private String customID;

    public ObjectProperties() {
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public void setObjectID(String objectID) {
        this.objectID = objectID;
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

    public void setCustomID(String customID) {
        this.customID = customID;
    }
}
