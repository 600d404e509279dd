/*
 * Mutable record of one downloaded receipt entry, holding link and path data, match and upload
 * state, counterparty details and audit times. Most accessors only read or write their field.
 * setOfdJson also parses the JSON text it receives and copies up to seven keys into the amount,
 * currency, useCN and counterparty fields, so the order of setter calls decides which value wins.
 * Status-like fields start at fixed defaults taken from the status enums rather than null. Many
 * accessors carry SdkDeprecated but still store and return values as usual.
 */
package kd.ebg.receipt.common.model.receipt;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;

import kd.ebg.receipt.common.constant.MatchDefectStatusEnum;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.sdk.annotation.SdkDeprecated;

public class DownloadListDetail {
    /**
     * Instance logger used only by setOfdJson to report a JSON parse failure.
     */
    EBGLogger logger = EBGLogger.getInstance().getLogger(DownloadListDetail.class);
    /**
     * Primitive long, so an unset id reads as 0, while refid is a Long that stays null until set.
     */
    private long id;
    private Long refid;
    private LocalDate transDate;
    private LocalDateTime completeTime;
    /**
     * Starts at 0 rather than null; setStatus accepts null, which would replace that default.
     */
    private Integer status = 0;
    private String bankVersionId;
    private String bankLoginId;
    private String fileName;
    private String fileLink;
    private String accNo;
    private String bankFilePath;
    private String uploadFileName;
    private String detailNo;
    /**
     * Defaults to the id of MatchStatusEnum.SATRT, so a new object already carries a match state
     * before any setter runs.
     */
    private Integer matchFlag = MatchStatusEnum.SATRT.getId();
    private String detailId;
    private String md5;
    private String queryFlag;
    /**
     * Defaults to the id of UploadStatusEnum.UN_UPLOAD; its accessors carry SdkDeprecated but
     * still store and return the value.
     */
    private Integer uploadFlag = UploadStatusEnum.UN_UPLOAD.getId();
    /**
     * Primitive int starting at 0 and changed only through setUploadRedo; nothing here increments
     * it.
     */
    private int uploadRedo;
    private String uploadExpMsg;
    private String expmsg;
    private String customNo;
    private String bankName;
    private String oppAccNo;
    private String oppAccName;
    private String oppBankName;
    private String useCN;
    private String currency;
    /**
     * Debit and credit are Strings here, unlike the BigDecimal amounts in DetailInfo, so they are
     * stored without numeric parsing, and setOfdJson can overwrite them.
     */
    private String debitAmount;
    private String creditAmount;
    /**
     * Raw JSON text; setOfdJson assigns it first and then derives other fields from it.
     */
    private String ofdJson;
    /**
     * Starts at the code of MatchDefectStatusEnum.NO, while match_defect_desc has no default and
     * stays null until set.
     */
    private String match_is_defect = MatchDefectStatusEnum.NO.getCode();
    private String match_defect_desc;
    private LocalDateTime modifytime;
    private LocalDateTime createtime;
    private String receiptJson;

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

    @SdkDeprecated
    public LocalDate getTransDate() {
        return transDate;
    }

    @SdkDeprecated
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

    @SdkDeprecated
    public String getFileName() {
        return fileName;
    }

    @SdkDeprecated
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @SdkDeprecated
    public String getFileLink() {
        return fileLink;
    }

    @SdkDeprecated
    public void setFileLink(String fileLink) {
        this.fileLink = fileLink;
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    @SdkDeprecated
    public String getBankFilePath() {
        return bankFilePath;
    }

    @SdkDeprecated
    public void setBankFilePath(String bankFilePath) {
        this.bankFilePath = bankFilePath;
    }

    @SdkDeprecated
    public String getUploadFileName() {
        return uploadFileName;
    }

    @SdkDeprecated
    public void setUploadFileName(String uploadFileName) {
        this.uploadFileName = uploadFileName;
    }

    @SdkDeprecated
    public String getDetailNo() {
        return detailNo;
    }

    @SdkDeprecated
    public void setDetailNo(String detailNo) {
        this.detailNo = detailNo;
    }

    public Integer getMatchFlag() {
        return matchFlag;
    }

    public void setMatchFlag(Integer matchFlag) {
        this.matchFlag = matchFlag;
    }

    public String getDetailId() {
        return detailId;
    }

    public void setDetailId(String detailId) {
        this.detailId = detailId;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getQueryFlag() {
        return queryFlag;
    }

    public void setQueryFlag(String queryFlag) {
        this.queryFlag = queryFlag;
    }

    @SdkDeprecated
    public Integer getUploadFlag() {
        return uploadFlag;
    }

    @SdkDeprecated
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

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getOppAccNo() {
        return oppAccNo;
    }

    public void setOppAccNo(String oppAccNo) {
        this.oppAccNo = oppAccNo;
    }

    public String getOppAccName() {
        return oppAccName;
    }

    public void setOppAccName(String oppAccName) {
        this.oppAccName = oppAccName;
    }

    public String getOppBankName() {
        return oppBankName;
    }

    public void setOppBankName(String oppBankName) {
        this.oppBankName = oppBankName;
    }

    public String getUseCN() {
        return useCN;
    }

    public void setUseCN(String useCN) {
        this.useCN = useCN;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDebitAmount() {
        return debitAmount;
    }

    public void setDebitAmount(String debitAmount) {
        this.debitAmount = debitAmount;
    }

    public String getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(String creditAmount) {
        this.creditAmount = creditAmount;
    }

    @SdkDeprecated
    public String getOfdJson() {
        return ofdJson;
    }


    @SdkDeprecated
    public void setOfdJson(String ofdJson) {
        this.ofdJson = ofdJson;
        // Parsing runs only when EBGStringUtils.isNotEmpty accepts the text; otherwise only the
        // raw value is stored and no other field changes.
        if (EBGStringUtils.isNotEmpty(ofdJson)) {
            try {
                JSONObject jsonObject = JSONObject.parseObject(ofdJson);
                // Each key is copied only if present, so absent keys leave earlier values alone
                // and a present key always overwrites. For example,
                // {"creditAmount":"100.00","currency":"CNY"} sets creditAmount to "100.00" and
                // currency to "CNY", while debitAmount, useCN and the counterparty fields keep
                // what they held.
                if (jsonObject.containsKey("creditAmount")) {
                    setCreditAmount(jsonObject.getString("creditAmount"));
                }

                if (jsonObject.containsKey("debitAmount")) {
                    setDebitAmount(jsonObject.getString("debitAmount"));
                }
                if (jsonObject.containsKey("useCN")) {
                    setUseCN(jsonObject.getString("useCN"));
                }
                if (jsonObject.containsKey("currency")) {
                    setCurrency(jsonObject.getString("currency"));
                }
                if (jsonObject.containsKey("oppAccName")) {
                    setOppAccName(jsonObject.getString("oppAccName"));
                }
                if (jsonObject.containsKey("oppAccNo")) {
                    setOppAccNo(jsonObject.getString("oppAccNo"));
                }
                if (jsonObject.containsKey("oppBankName")) {
                    setOppBankName(jsonObject.getString("oppBankName"));
                }
            } catch (Exception e) {
                logger.error("json转换异常：{}", e.getMessage());
            }
        }
    }

    /**
     * Unlike setOfdJson, setReceiptJson only stores the text and derives nothing from it.
     */
    @SdkDeprecated
    public String getReceiptJson() {
        return receiptJson;
    }

    @SdkDeprecated
    public void setReceiptJson(String receiptJson) {
        this.receiptJson = receiptJson;
    }

    /**
     * The underscores carry over into the accessor names, so the bean property names are
     * match_is_defect and match_defect_desc.
     */
    public String getMatch_is_defect() {
        return match_is_defect;
    }

    public void setMatch_is_defect(String match_is_defect) {
        this.match_is_defect = match_is_defect;
    }

    public String getMatch_defect_desc() {
        return match_defect_desc;
    }

    public void setMatch_defect_desc(String match_defect_desc) {
        this.match_defect_desc = match_defect_desc;
    }
}
