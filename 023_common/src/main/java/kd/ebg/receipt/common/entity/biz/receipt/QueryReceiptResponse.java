package kd.ebg.receipt.common.entity.biz.receipt;

import java.io.Serializable;

/**
 * Answer of the receipt service. The result travels as JSON text in extData.
 */
public class QueryReceiptResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String extData;

    public String getExtData() {
        return extData;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }
}
