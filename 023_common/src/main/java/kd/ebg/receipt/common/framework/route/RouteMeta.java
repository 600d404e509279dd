package kd.ebg.receipt.common.framework.route;

/**
 * One condition of a route's extension data (a JSON array of these): the request field, how it is
 * compared and the value it is compared with.
 */
public class RouteMeta {

    private String matchFieldName;
    private String matchType;
    private String matchFieldValue;

    public String getMatchFieldName() {
        return matchFieldName;
    }

    public void setMatchFieldName(String matchFieldName) {
        this.matchFieldName = matchFieldName;
    }

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public String getMatchFieldValue() {
        return matchFieldValue;
    }

    public void setMatchFieldValue(String matchFieldValue) {
        this.matchFieldValue = matchFieldValue;
    }
}
