/*
 * Plain holder for one route row: BankInterfaceRouteRepository fills every field from a stored
 * row, and callers read back the class name and the match criteria through getters. Criteria come
 * in type/value pairs, and the repository stores null rather than empty text for unset ones, so a
 * null check alone tells whether a criterion is set.
 */
package kd.ebg.receipt.common.model;

/**
 * A tenant's choice of implementation class for one business interface of a bank version, used
 * when the version has several implementations. Only the first criterion that is set is checked:
 * sub-business type, use, explanation, then the JSON extension data (an array of RouteMeta).
 */
public class BankInterfaceRoute {

    /**
     * Row id, copied from the stored row by the repository.
     */
    private Long id;
    private String customID;
    private String bankVersionID;
    /**
     * Business interface this route serves; with customID and bankVersionID it forms the key the
     * repository queries by.
     */
    private String interfaceName;
    /**
     * Implementation class to use when this route is picked; copied as stored, so empty text stays
     * empty rather than null.
     */
    private String className;
    private String subBizMatchType;
    private String subBizMatchValue;
    private String useMatchType;
    private String useMatchValue;
    private String explanationMatchType;
    private String explanationMatchValue;
    /**
     * JSON text of the extension criteria; null when stored empty.
     */
    private String extData;

    public void setId(Long id) {
        this.id = id;
    }

    public void setCustomID(String customID) {
        this.customID = customID;
    }

    public void setBankVersionID(String bankVersionID) {
        this.bankVersionID = bankVersionID;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getSubBizMatchType() {
        return subBizMatchType;
    }

    public void setSubBizMatchType(String subBizMatchType) {
        this.subBizMatchType = subBizMatchType;
    }

    public String getSubBizMatchValue() {
        return subBizMatchValue;
    }

    public void setSubBizMatchValue(String subBizMatchValue) {
        this.subBizMatchValue = subBizMatchValue;
    }

    public String getUseMatchType() {
        return useMatchType;
    }

    public void setUseMatchType(String useMatchType) {
        this.useMatchType = useMatchType;
    }

    public String getUseMatchValue() {
        return useMatchValue;
    }

    public void setUseMatchValue(String useMatchValue) {
        this.useMatchValue = useMatchValue;
    }

    public String getExplanationMatchType() {
        return explanationMatchType;
    }

    public void setExplanationMatchType(String explanationMatchType) {
        this.explanationMatchType = explanationMatchType;
    }

    public String getExplanationMatchValue() {
        return explanationMatchValue;
    }

    public void setExplanationMatchValue(String explanationMatchValue) {
        this.explanationMatchValue = explanationMatchValue;
    }

    public String getExtData() {
        return extData;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }
}
