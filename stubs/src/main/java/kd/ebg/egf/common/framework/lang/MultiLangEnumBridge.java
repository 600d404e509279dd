package kd.ebg.egf.common.framework.lang;

import java.io.Serializable;

/**
 * Stand-in for the gateway framework's multi-language text holder. It keeps the default
 * (description) text with its resource id, and {@link #loadKDString()} returns
 * the default text, as the stand-in ResManager does for every resource.
 */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private String description;
    private String resourceID;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
    }

    /** The text in the current language: the default text. */
    public String loadKDString() {
        return description;
    }

    public String getResourceID() {
        return resourceID;
    }
}
