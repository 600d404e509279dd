package kd.ebg.receipt.business.receipt.bank;

import java.io.Serializable;

/**
 * One receipt as the receipt query returns it. A plain bean: fastjson writes and reads it by its
 * getters and setters (message receipts are stored as this JSON and read back from it).
 * transDate is yyyyMMdd; amounts are decimal text.
 */
public class ReceiptInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Receipt number (match number for file receipts).
     */
    private String receiptNo;
    private String accNo;
    private String accName;
    private String bankName;
    private String transDate;
    private String oppAccNo;
    private String oppAccName;
    private String oppBankName;
    private String amount;
    private String debitAmount;
    private String creditAmount;
    private String currency;
    private String explanation;
    private String useCn;
    /**
     * Bank's key of the electronic bill, used to download its file.
     */
    private String ebillKey;
    /**
     * Local path of the receipt file, or the bank's file name before download.
     */
    private String filePath;
    /**
     * Name of the file on the attachment server.
     */
    private String uploadFileName;
    private Integer uploadFlag;
    /**
     * Match fields of the receipt as JSON.
     */
    private String json;

    public String getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getAccName() {
        return accName;
    }

    public void setAccName(String accName) {
        this.accName = accName;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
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

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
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

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public String getUseCn() {
        return useCn;
    }

    public void setUseCn(String useCn) {
        this.useCn = useCn;
    }

    public String getEbillKey() {
        return ebillKey;
    }

    public void setEbillKey(String ebillKey) {
        this.ebillKey = ebillKey;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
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

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
