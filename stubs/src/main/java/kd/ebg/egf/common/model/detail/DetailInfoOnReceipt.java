package kd.ebg.egf.common.model.detail;

import java.io.Serializable;

/**
 * Stand-in for the gateway framework's transaction detail as seen by receipt processing: the whole
 * detail as a JSON text (jsonMap) from which bank plug-ins read bank-specific fields.
 */
public class DetailInfoOnReceipt implements Serializable {

    private static final long serialVersionUID = 1L;

    private String jsonMap;

    public DetailInfoOnReceipt() {
    }

    public String getJsonMap() {
        return jsonMap;
    }

    public void setJsonMap(String jsonMap) {
        this.jsonMap = jsonMap;
    }
}
