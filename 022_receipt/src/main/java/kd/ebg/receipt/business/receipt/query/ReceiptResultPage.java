/*
 * Adds the page position of one answer to the receipt result fields. ReceiptConvert builds this
 * class instead of a plain ReceiptResult when the bank answer's page number is above zero.
 */
package kd.ebg.receipt.business.receipt.query;

/**
 * Data of one page of a paged receipt query answer.
 */
public class ReceiptResultPage extends ReceiptResult {
    private int pageNum;
    private int pageSize;
    private boolean lastPage;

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

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }
}
