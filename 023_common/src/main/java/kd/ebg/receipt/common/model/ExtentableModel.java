package kd.ebg.receipt.common.model;

import java.io.Serializable;

/**
 * Base of models that carry two free fields for bank-specific data (for example a bank's own
 * serial or file name kept with a transaction detail).
 */
public class ExtentableModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String reversed1;
    private String reversed2;

    public String getReversed1() {
        return reversed1;
    }

    public void setReversed1(String reversed1) {
        this.reversed1 = reversed1;
    }

    public String getReversed2() {
        return reversed2;
    }

    public void setReversed2(String reversed2) {
        this.reversed2 = reversed2;
    }
}
