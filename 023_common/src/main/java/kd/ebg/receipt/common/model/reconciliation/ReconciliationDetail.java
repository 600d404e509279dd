/*
 * Mutable record of one statement file: refid ties it to its download task, transDate, accNo and
 * bankLoginId say what the file covers, and fileName, fileLink and bankFilePath say where the
 * bank's copy is. A second group (uploadFileName, uploadFlag, uploadRedo, uploadExpMsg) tracks
 * sending the file onward, with its own message apart from expmsg. status and uploadFlag are boxed
 * and may be set to null, while uploadRedo is a primitive that defaults to 0.
 */
package kd.ebg.receipt.common.model.reconciliation;

import java.time.LocalDate;
import java.time.LocalDateTime;

import kd.ebg.receipt.common.constant.UploadStatusEnum;

/**
 * Mutable record of one downloaded statement file. status and uploadFlag start at 0.
 */
public class ReconciliationDetail {

    /**
     * Primitive id, so an unset record reads as 0, while refid can be null.
     */
    private long id;
    /**
     * Id of the statement task the file belongs to.
     */
    private Long refid;
    /**
     * yearMonth is not derived from this field here; a caller that sets one must set the other to
     * match.
     */
    private LocalDate transDate;
    /**
     * Not set by the class itself; null until a caller records it.
     */
    private LocalDateTime completeTime;
    /**
     * Download state, 0 on a new object; its codes are not defined here.
     */
    private Integer status = 0;
    private String bankVersionId;
    private String bankLoginId;
    private String fileName;
    private String fileLink;
    private String accNo;
    private String bankFilePath;
    private String uploadFileName;
    /**
     * Uses UploadStatusEnum, whereas ReconciliationInfo's upload flag starts from
     * UploadTaskStatusEnum.
     */
    private Integer uploadFlag = UploadStatusEnum.UN_UPLOAD.getId();
    /**
     * Upload retry count, 0 on a new object.
     */
    private int uploadRedo;
    private String uploadExpMsg;
    private String expmsg;
    /**
     * Tenant number.
     */
    private String customNo;
    private String reconciliationNo;
    /**
     * yyyyMM of the trans date.
     */
    private String yearMonth;
    private String reconciliationProtocolNo;
    private String feedResult;
    /**
     * modifytime can be read back; createtime has a setter only.
     */
    private LocalDateTime modifytime;
    private LocalDateTime createtime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getRefid() {
        return refid;
    }

    public void setRefid(Long refid) {
        this.refid = refid;
    }

    public LocalDate getTransDate() {
        return transDate;
    }

    public void setTransDate(LocalDate transDate) {
        this.transDate = transDate;
    }

    public LocalDateTime getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(LocalDateTime completeTime) {
        this.completeTime = completeTime;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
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

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileLink() {
        return fileLink;
    }

    public void setFileLink(String fileLink) {
        this.fileLink = fileLink;
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getBankFilePath() {
        return bankFilePath;
    }

    public void setBankFilePath(String bankFilePath) {
        this.bankFilePath = bankFilePath;
    }

    public String getUploadFileName() {
        return uploadFileName;
    }

    public void setUploadFileName(String uploadFileName) {
        this.uploadFileName = uploadFileName;
    }

    public Integer getUploadFlag() {
        return uploadFlag;
    }

    public void setUploadFlag(Integer uploadFlag) {
        this.uploadFlag = uploadFlag;
    }

    public int getUploadRedo() {
        return uploadRedo;
    }

    public void setUploadRedo(int uploadRedo) {
        this.uploadRedo = uploadRedo;
    }

    public String getUploadExpMsg() {
        return uploadExpMsg;
    }

    public void setUploadExpMsg(String uploadExpMsg) {
        this.uploadExpMsg = uploadExpMsg;
    }

    public String getExpmsg() {
        return expmsg;
    }

    public void setExpmsg(String expmsg) {
        this.expmsg = expmsg;
    }

    public String getCustomNo() {
        return customNo;
    }

    public void setCustomNo(String customNo) {
        this.customNo = customNo;
    }

    public String getReconciliationNo() {
        return reconciliationNo;
    }

    public void setReconciliationNo(String reconciliationNo) {
        this.reconciliationNo = reconciliationNo;
    }

    public void setYearMonth(String yearMonth) {
        this.yearMonth = yearMonth;
    }

    public String getReconciliationProtocolNo() {
        return reconciliationProtocolNo;
    }

    public void setReconciliationProtocolNo(String reconciliationProtocolNo) {
        this.reconciliationProtocolNo = reconciliationProtocolNo;
    }

    public String getFeedResult() {
        return feedResult;
    }

    public void setFeedResult(String feedResult) {
        this.feedResult = feedResult;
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
}
