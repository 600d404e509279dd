package kd.ebg.receipt.business.receipt.bank;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.egf.common.framework.bank.info.EBBankResponse;

/**
 * Answer of a bank's IReceipt: the receipts found and how to read them. fileFlag 1 means file
 * receipts (the receipt files are on the attachment server), 0 message receipts. completeFlag 1
 * means every receipt of the range is in the answer. The page fields are set by paged queries.
 */
public class ReceiptResponseEB extends EBBankResponse {
    private List<ReceiptInfo> receiptInfos = new ArrayList<>(16);
    private String tcpUrl;
    private String fileServerUrl;
    private String userName;
    private int fileFlag;
    private int completeFlag;
    private long totalCount;
    private int pageNum;
    private int pageSize;
    private boolean lastPage = true;

    public List<ReceiptInfo> getReceiptInfos() {
        return receiptInfos;
    }

    public void setReceiptInfos(List<ReceiptInfo> receiptInfos) {
        this.receiptInfos = receiptInfos;
    }

    public String getTcpUrl() {
        return tcpUrl;
    }

    public void setTcpUrl(String tcpUrl) {
        this.tcpUrl = tcpUrl;
    }

    public String getFileServerUrl() {
        return fileServerUrl;
    }

    public void setFileServerUrl(String fileServerUrl) {
        this.fileServerUrl = fileServerUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getFileFlag() {
        return fileFlag;
    }

    public void setFileFlag(int fileFlag) {
        this.fileFlag = fileFlag;
    }

    public int getCompleteFlag() {
        return completeFlag;
    }

    public void setCompleteFlag(int completeFlag) {
        this.completeFlag = completeFlag;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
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

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }
}
