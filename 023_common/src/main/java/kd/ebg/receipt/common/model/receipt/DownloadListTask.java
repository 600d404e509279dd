/*
 * Mutable record of one download task for an account number, batch and transaction date. It tracks
 * status, a redo count, the receiptNum, matchNum, txDetailNum and uploadNum counters, defect type
 * and audit data. Accessors only read or write their fields with no checks, and no field is
 * derived from another. Those counters start at 0 and the flag and defect fields start at codes
 * from status enums. Status, fileNum and all String and time fields start as null, and the
 * primitive id, todaysFlag and sort start at 0.
 */
package kd.ebg.receipt.common.model.receipt;

import java.time.LocalDate;
import java.time.LocalDateTime;

import kd.ebg.receipt.common.constant.DetailDownloadStatusEnum;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.constant.defect.ReceiptDefectTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

public class DownloadListTask {

    private long id;
    private String bankVersionId;
    private String bankLoginId;
    private String accNo;
    private String batchNo;
    private LocalDate transDate;
    /**
     * Unlike the counters below, status has no default and reads as null until setStatus is
     * called.
     */
    private Integer status;
    private LocalDateTime completeTime;
    private String expmsg;
    private LocalDateTime modifytime;
    private LocalDateTime createtime;

    /**
     * Boxed counters defaulting to 0; their setters accept null, which replaces the default, so a
     * caller unboxing them cannot assume non-null after a set.
     */
    private Integer redo = 0;
    private Integer receiptNum = 0;
    private Integer matchNum = 0;
    private Integer txDetailNum = 0;
    private Integer uploadNum = 0;
    /**
     * uploadFlag defaults to the id of UploadTaskStatusEnum.UN_UPLOAD and detailFlag to the id of
     * DetailDownloadStatusEnum.UN_DOWNLOAD, so every new task starts with those two states already
     * filled.
     */
    private Integer uploadFlag = UploadTaskStatusEnum.UN_UPLOAD.getId();
    private Integer detailFlag = DetailDownloadStatusEnum.UN_DOWNLOAD.getId();
    private String customNo;
    /**
     * Primitive int, 0 until set; no meaning is assigned to its values in this class.
     */
    private int todaysFlag;
    private String creator;
    private String auditor;
    /**
     * Defaults to the code of ReceiptDefectTypeEnum.FINISH rather than null.
     */
    private String defectType = ReceiptDefectTypeEnum.FINISH.getCode();
    private String suggest;
    /**
     * fileNum is a boxed Integer without a default, unlike the other counts, so it reads as null
     * until set.
     */
    private Integer fileNum;
    private String zipNames;
    private int sort;

    public Integer getDetailFlag() {
        return detailFlag;
    }

    public void setDetailFlag(Integer detailFlag) {
        this.detailFlag = detailFlag;
    }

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

    /**
     * Only this getter carries SdkDeprecated; setTransDate is not annotated and still writes the
     * field.
     */
    @SdkDeprecated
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

    public Integer getTxDetailNum() {
        return this.txDetailNum;
    }

    public void setTxDetailNum(Integer txDetailNum) {
        this.txDetailNum = txDetailNum;
    }

    public String getCustomNo() {
        return customNo;
    }

    public void setCustomNo(String customNo) {
        this.customNo = customNo;
    }

    public int getTodaysFlag() {
        return todaysFlag;
    }

    public void setTodaysFlag(int todaysFlag) {
        this.todaysFlag = todaysFlag;
    }

    public String getDefectType() {
        return defectType;
    }

    public void setDefectType(String defectType) {
        this.defectType = defectType;
    }

    public String getSuggest() {
        return suggest;
    }

    public void setSuggest(String suggest) {
        this.suggest = suggest;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getAuditor() {
        return auditor;
    }

    public void setAuditor(String auditor) {
        this.auditor = auditor;
    }

    public LocalDateTime getModifytime() {
        return modifytime;
    }

    public void setModifytime(LocalDateTime modifytime) {
        this.modifytime = modifytime;
    }

    public LocalDateTime getCreatetime() {
        return createtime;
    }

    public void setCreatetime(LocalDateTime createtime) {
        this.createtime = createtime;
    }

    public Integer getMatchNum() {
        return matchNum;
    }

    public void setMatchNum(Integer matchNum) {
        this.matchNum = matchNum;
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

    public Integer getFileNum() {
        return fileNum;
    }

    public void setFileNum(Integer fileNum) {
        this.fileNum = fileNum;
    }

    public String getZipNames() {
        return zipNames;
    }

    public void setZipNames(String zipNames) {
        this.zipNames = zipNames;
    }

    public int getSort() {
        return sort;
    }

    /**
     * A plain int starting at 0; nothing in this class orders tasks by it.
     */
    public void setSort(int sort) {
        this.sort = sort;
    }


}
