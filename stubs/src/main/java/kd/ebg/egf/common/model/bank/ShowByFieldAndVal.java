package kd.ebg.egf.common.model.bank;

/**
 * Stand-in for the gateway framework's display condition of a configuration item: the item is
 * shown only while the configuration item {@code field} has the value {@code val}.
 */
public class ShowByFieldAndVal {
    private String field;
    private String val;

    public ShowByFieldAndVal(String field, String val) {
        this.field = field;
        this.val = val;
    }
}
