/*
 * Carries the data that a schedule handler passes to a task actuator. The type field selects the
 * actuator in TaskFactory, and the remaining fields name the bank version, login, tenant, batch,
 * date, account and task. toString prints every field for the actuator's log lines.
 */
package kd.ebg.receipt.business.receipt.entity;

/**
 * What a schedule handler hands to a task actuator: the kind of work (type, a HandlerType or
 * ReconciliationHandlerType name) and the task it concerns. transDate is yyyyMMdd.
 */
public class ReceiptHandlerRequest {
    /**
     * Must equal a key registered in TaskFactory, otherwise getTask throws a pre-check exception.
     */
    private String type;
    /**
     * The retry handler fills this from the download task's customer number, not from the tenant
     * of the running context.
     */
    private String customId;
    private String bankVersion;
    private String bankLoginId;
    private String batchSeqId;
    private String transDate;
    private String accNo;
    /**
     * A boxed Long, so it may be null. TaskActuator's monitor log prints null in that case.
     */
    private Long taskId;
    /**
     * Stored status of the task when the request was built; set for batch downloads.
     */
    private Integer taskStatus;
    /**
     * Defaults to false, so requests that never set it are treated as non-batch.
     */
    private boolean batchDownload;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public String getBankVersion() {
        return bankVersion;
    }

    public void setBankVersion(String bankVersion) {
        this.bankVersion = bankVersion;
    }

    public String getBankLoginId() {
        return bankLoginId;
    }

    public void setBankLoginId(String bankLoginId) {
        this.bankLoginId = bankLoginId;
    }

    public String getBatchSeqId() {
        return batchSeqId;
    }

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Integer getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(Integer taskStatus) {
        this.taskStatus = taskStatus;
    }

    public void setBatchDownload(boolean batchDownload) {
        this.batchDownload = batchDownload;
    }

    /**
     * Includes every field, so a request that is skipped or failed can be identified from the log
     * line alone.
     */
    @Override
    public String toString() {
        return "ReceiptHandlerRequest{type=" + type + ", customId=" + customId + ", bankVersion=" + bankVersion
                + ", bankLoginId=" + bankLoginId + ", batchSeqId=" + batchSeqId + ", transDate=" + transDate
                + ", accNo=" + accNo + ", taskId=" + taskId + ", taskStatus=" + taskStatus
                + ", batchDownload=" + batchDownload + "}";
    }
}
