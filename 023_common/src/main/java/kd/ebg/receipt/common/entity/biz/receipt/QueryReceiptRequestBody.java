package kd.ebg.receipt.common.entity.biz.receipt;

import java.io.Serializable;

/**
 * Date range of a receipt query, both ends inclusive, each as yyyyMMdd (e.g. "20240501").
 */
public class QueryReceiptRequestBody implements Serializable {

    private static final long serialVersionUID = 1L;

    private String startDate;
    private String endDate;

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
