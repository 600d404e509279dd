package kd.ebg.receipt.business.receipt.bank;

import java.time.LocalDate;

import kd.ebg.egf.common.framework.bank.info.BankRequest;

/**
 * Receipt query handed to a bank's IReceipt: one account and a date range, both ends inclusive.
 * The header carries business type, sub-business type ("receipt", "receiptPage") and bank version.
 * pageNum and pageSize are only used by paged queries (sub-business type "receiptPage").
 */
public class ReceiptRequest extends BankRequest {
    private String accNo;
    private LocalDate startDate;
    private LocalDate endDate;
    private int pageNum;
    private int pageSize;

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDate startDate) {
        this.startDate = startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public void setEndDate(LocalDate endDate) {
        this.endDate = endDate;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
