package kd.ebg.receipt.common.entity.biz.receipt;

import java.io.Serializable;

import kd.ebg.egf.common.entity.base.EBHeader;

/**
 * A receipt query as a client sends it to the receipt service: the common header (account, tenant,
 * sub-business type ...), the date range, and free extension data (for the "receiptAccount"
 * sub-type, the bank version id).
 */
public class QueryReceiptRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private EBHeader header;
    private QueryReceiptRequestBody body;
    private String extData;

    public EBHeader getHeader() {
        return header;
    }

    public void setHeader(EBHeader header) {
        this.header = header;
    }

    public QueryReceiptRequestBody getBody() {
        return body;
    }

    public void setBody(QueryReceiptRequestBody body) {
        this.body = body;
    }

    public String getExtData() {
        return extData;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }
}
