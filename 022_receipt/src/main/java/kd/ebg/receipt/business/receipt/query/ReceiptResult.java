package kd.ebg.receipt.business.receipt.query;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.ebg.receipt.business.receipt.bank.ReceiptInfo;

/**
 * Data of a receipt query answer, as the service returns it in JSON: the receipts and how to read
 * them. completeFlas 1 means the answer holds every receipt of the range; fileFlag 1 means file
 * receipts. transDate and refID name the download task a result was built from, when there is one.
 */
public class ReceiptResult {
    private int completeFlas;
    private int fileFlag;
    private LocalDate transDate;
    private Long refID;
    private long totalCount;
    private String tcpUrl;
    private String fileServerUrl;
    private String userName;
    private List<ReceiptInfo> receiptInfos = new ArrayList<>(16);

    public int getCompleteFlas() {
        return completeFlas;
    }

    public void setCompleteFlas(int completeFlas) {
        this.completeFlas = completeFlas;
    }

    public int getFileFlag() {
        return fileFlag;
    }

    public void setFileFlag(int fileFlag) {
        this.fileFlag = fileFlag;
    }

    public LocalDate getTransDate() {
        return transDate;
    }

    public void setTransDate(LocalDate transDate) {
        this.transDate = transDate;
    }

    public Long getRefID() {
        return refID;
    }

    public void setRefID(Long refID) {
        this.refID = refID;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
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

    public List<ReceiptInfo> getReceiptInfos() {
        return receiptInfos;
    }

    public void setReceiptInfos(List<ReceiptInfo> receiptInfos) {
        this.receiptInfos = receiptInfos;
    }
}
