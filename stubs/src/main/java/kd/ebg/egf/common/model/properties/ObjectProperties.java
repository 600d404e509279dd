package kd.ebg.egf.common.model.properties;

import java.io.Serializable;

/**
 * Stand-in for the gateway framework's object property: one key/value attribute (attr_key,
 * attr_value) of an object (object_name, object_id), a record of entity aqap_object_properties.
 */
public class ObjectProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    private String attrValue;

    public ObjectProperties() {
    }

    public String getAttrValue() {
        return attrValue;
    }

    public void setAttrValue(String attrValue) {
        this.attrValue = attrValue;
    }
}
