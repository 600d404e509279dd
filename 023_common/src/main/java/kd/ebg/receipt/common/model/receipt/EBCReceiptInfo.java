/*
 * Mutable per-day summary row: batchNo ties the day's download tasks together, and receiptAcntNum,
 * taskNum, fileNum and compeletedFlag describe the day's progress. Every counter starts at 0, so a
 * fresh object reads as an unfinished day with nothing counted.
 */
package kd.ebg.receipt.common.model.receipt;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Per tenant, bank version and date: the batch number shared by the day's download tasks and the
 * day's counts (accounts with receipts, tasks, files) and whether every task is finished.
 */
public class EBCReceiptInfo {

    private Long id;
    private String batchNo;
    private LocalDate ebcTransDate;
    private String bankVersionId;
    /**
     * Number of accounts that have receipts on the day, as distinct from taskNum, which counts
     * tasks.
     */
    private int receiptAcntNum;
    private int taskNum;
    /**
     * Number of receipt files for the day.
     */
    private int fileNum;
    private String customNo;
    /**
     * 1 when every task of the day is finished, else 0.
     */
    private int compeletedFlag;
    /**
     * createtime has a setter only, while modifytime can also be read back.
     */
    private LocalDateTime createtime;
    private LocalDateTime modifytime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public LocalDate getEbcTransDate() {
        return ebcTransDate;
    }

    public void setEbcTransDate(LocalDate ebcTransDate) {
        this.ebcTransDate = ebcTransDate;
    }

    public String getBankVersionId() {
        return bankVersionId;
    }

    public void setBankVersionId(String bankVersionId) {
        this.bankVersionId = bankVersionId;
    }

    public int getReceiptAcntNum() {
        return receiptAcntNum;
    }

    public void setReceiptAcntNum(int receiptAcntNum) {
        this.receiptAcntNum = receiptAcntNum;
    }

    public int getTaskNum() {
        return taskNum;
    }

    public void setTaskNum(int taskNum) {
        this.taskNum = taskNum;
    }

    public int getFileNum() {
        return fileNum;
    }

    public void setFileNum(int fileNum) {
        this.fileNum = fileNum;
    }

    public String getCustomNo() {
        return customNo;
    }

    public void setCustomNo(String customNo) {
        this.customNo = customNo;
    }

    public int getCompeletedFlag() {
        return compeletedFlag;
    }

    public void setCompeletedFlag(int compeletedFlag) {
        this.compeletedFlag = compeletedFlag;
    }

    public void setCreatetime(LocalDateTime createtime) {
        this.createtime = createtime;
    }

    public LocalDateTime getModifytime() {
        return modifytime;
    }

    public void setModifytime(LocalDateTime modifytime) {
        this.modifytime = modifytime;
    }
}
