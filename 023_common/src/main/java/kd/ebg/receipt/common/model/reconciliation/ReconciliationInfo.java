/*
 * Mutable record of one statement download task, read and written through
 * ReconciliationDownloadTaskService. accNo, bankVersionId, bankLoginId and transDate say what the
 * task fetches, and status, completeTime and expmsg hold its outcome. redo, receiptNum,
 * reconciliationNum and uploadNum count retries and results, while uploadFlag tracks sending the
 * results onward.
 */
package kd.ebg.receipt.common.model.reconciliation;

import java.time.LocalDate;
import java.time.LocalDateTime;

import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;

/**
 * Mutable record of one statement (reconciliation) download task. The counters start at 0 and the
 * upload flag at 1 (not uploaded), like a receipt download task.
 */
public class ReconciliationInfo {

    /**
     * Primitive id, so an unset task reads as 0 rather than null.
     */
    private long id;
    private String bankVersionId;
    private String bankLoginId;
    /**
     * Account number; the service's date-range query also accepts it empty for banks whose
     * statements are not per account.
     */
    private String accNo;
    /**
     * Batch number of the task.
     */
    private String batchNo;
    private LocalDate transDate;
    /**
     * Task state; unlike the counters it has no default and is null on a new object. findByStatus
     * looks tasks up by this value.
     */
    private Integer status;
    /**
     * Null until a caller sets it.
     */
    private LocalDateTime completeTime;
    private String expmsg;
    private LocalDateTime modifytime;
    /**
     * createtime has a setter only; modifytime can be read back.
     */
    private LocalDateTime createtime;
    /**
     * Retry count, 0 on a new object.
     */
    private Integer redo = 0;
    /**
     * Receipt count, 0 on a new object, kept apart from reconciliationNum.
     */
    private Integer receiptNum = 0;
    /**
     * Statement files the bank returned for the task.
     */
    private Integer reconciliationNum = 0;
    /**
     * Upload count, 0 on a new object.
     */
    private Integer uploadNum = 0;
    private Integer uploadFlag = UploadTaskStatusEnum.UN_UPLOAD.getId();
    private String customNo;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBankVersionId() {
        return bankVersionId;
    }

    public void setBankVersionId(String bankVersionId) {
        this.bankVersionId = bankVersionId;
    }

    public String getBankLoginId() {
        return bankLoginId;
    }

    public void setBankLoginId(String bankLoginId) {
        this.bankLoginId = bankLoginId;
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public LocalDate getTransDate() {
        return transDate;
    }

    public void setTransDate(LocalDate transDate) {
        this.transDate = transDate;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public LocalDateTime getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(LocalDateTime completeTime) {
        this.completeTime = completeTime;
    }

    public String getExpmsg() {
        return expmsg;
    }

    public void setExpmsg(String expmsg) {
        this.expmsg = expmsg;
    }

    public LocalDateTime getModifytime() {
        return modifytime;
    }

    public void setModifytime(LocalDateTime modifytime) {
        this.modifytime = modifytime;
    }

    public void setCreatetime(LocalDateTime createtime) {
        this.createtime = createtime;
    }

    public Integer getRedo() {
        return redo;
    }

    public void setRedo(Integer redo) {
        this.redo = redo;
    }

    public Integer getReceiptNum() {
        return receiptNum;
    }

    public void setReceiptNum(Integer receiptNum) {
        this.receiptNum = receiptNum;
    }

    public Integer getReconciliationNum() {
        return reconciliationNum;
    }

    public void setReconciliationNum(Integer reconciliationNum) {
        this.reconciliationNum = reconciliationNum;
    }

    public Integer getUploadNum() {
        return uploadNum;
    }

    public void setUploadNum(Integer uploadNum) {
        this.uploadNum = uploadNum;
    }

    public Integer getUploadFlag() {
        return uploadFlag;
    }

    public void setUploadFlag(Integer uploadFlag) {
        this.uploadFlag = uploadFlag;
    }

    public String getCustomNo() {
        return customNo;
    }

    public void setCustomNo(String customNo) {
        this.customNo = customNo;
    }
}
