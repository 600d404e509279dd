package kd.ebg.egf.common.model.detail;

import java.io.Serializable;

/**
 * Stand-in for the gateway framework's transaction detail as seen by receipt processing: the detail's
 * account, date and amounts, and the whole detail as a JSON text (jsonMap) from which bank
 * plug-ins read bank-specific fields.
 */
public class DetailInfoOnReceipt implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String accNo;
    private String bankVersionID;
    private String bankLoginID;
    private java.time.LocalDate transDate;
    private String currency;
    private java.math.BigDecimal debitAmount;
    private java.math.BigDecimal creditAmount;
    private String oppAccNo;
    private String oppAccName;
    private String bankDetailNo;
    private String receiptNo;
    private String jsonMap;

    public DetailInfoOnReceipt() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getBankVersionID() {
        return bankVersionID;
    }

    public void setBankVersionID(String bankVersionID) {
        this.bankVersionID = bankVersionID;
    }

    public String getBankLoginID() {
        return bankLoginID;
    }

    public void setBankLoginID(String bankLoginID) {
        this.bankLoginID = bankLoginID;
    }

    public java.time.LocalDate getTransDate() {
        return transDate;
    }

    public void setTransDate(java.time.LocalDate transDate) {
        this.transDate = transDate;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public java.math.BigDecimal getDebitAmount() {
        return debitAmount;
    }

    public void setDebitAmount(java.math.BigDecimal debitAmount) {
        this.debitAmount = debitAmount;
    }

    public java.math.BigDecimal getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(java.math.BigDecimal creditAmount) {
        this.creditAmount = creditAmount;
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

    public String getBankDetailNo() {
        return bankDetailNo;
    }

    public void setBankDetailNo(String bankDetailNo) {
        this.bankDetailNo = bankDetailNo;
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public String getJsonMap() {
        return jsonMap;
    }

    public void setJsonMap(String jsonMap) {
        this.jsonMap = jsonMap;
    }
}
