/*
 * Mutable record of one transaction detail line, on top of the fields of ExtentableModel: source
 * identifiers, amounts, dates, account and counterparty data, and raw JSON text. Every accessor
 * only reads or writes its own field, with no validation, defaulting or conversion, so each
 * object-typed field, including the BigDecimal amounts and the Integer and Boolean values, stays
 * null until set. Besides the BigDecimal debitAmount and creditAmount, a String amount and a
 * String cdFlag are stored separately and are never derived from or checked against them. The
 * useCN value is reachable under two accessor spellings and is hidden from Jackson.
 */
package kd.ebg.receipt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

public class DetailInfo extends ExtentableModel {

    /**
     * The id is a free String; nothing here generates or checks it, so any uniqueness has to come
     * from the caller.
     */
    private String id;
    private String customID;
    private String bankVersionID;
    private String bankLoginID;
    private String implClassName;
    private LocalDateTime insertTime;
    private LocalDateTime updateTime;
    private BigDecimal debitAmount;//借
    private BigDecimal creditAmount;//贷
    /**
     * Currency is a plain String and is not tied to the BigDecimal amounts; any scale or sign in
     * those amounts is kept exactly as the caller set it.
     */
    private String currency;
    /**
     * transDate holds only the calendar day, while transTime holds date and time; the two are set
     * independently and nothing keeps them in agreement.
     */
    private LocalDate transDate;
    /**
     * Boxed Integer, so an unset serial number reads as null rather than 0, and unboxing it into
     * an int without a check throws NullPointerException.
     */
    private Integer serialNo;
    /**
     * Named isHistory but exposed as the bean property history through getHistory and setHistory;
     * as a Boolean it has three states: true, false, and null when never set.
     */
    private Boolean isHistory;
    private String explanation;
    private LocalDateTime transTime;
    private String transType;
    /**
     * One field shared by both the useCN and useCn accessor pairs below.
     */
    private String useCN;
    private BigDecimal balance;
    private String accNo;
    private String accName;
    private String bankName;
    private String oppAccNo;
    private String oppAccName;
    private String oppBankName;
    private String accType;
    private String sortID;
    private String bizRefNo;
    private String kdFlag;
    private String agentAccNo;
    private String agentAccName;
    private String agentAccBankName;
    private String busType;
    private String receiptNo;
    private String vouhNo;
    /**
     * availableBalance is separate from balance, and neither is computed from the debit or credit
     * amounts here.
     */
    private BigDecimal availableBalance;
    private String uniqueSeq;
    private String payBankDetailSeqID;
    /**
     * transferCharge is stored as given and is not added to or subtracted from any amount in this
     * class.
     */
    private BigDecimal transferCharge;
    private String jsonId;
    /**
     * Raw JSON text kept verbatim; unlike DownloadListDetail.setOfdJson, setJson does not parse it
     * or fill any other field.
     */
    private String json;
    /**
     * Held as a String, so no numeric parsing or rounding happens when it is set.
     */
    private String amount;
    private String bankSerialNo;
    private String cdFlag;
    private String subSeqNo;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getBankSerialNo() {
        return bankSerialNo;
    }

    public void setBankSerialNo(String bankSerialNo) {
        this.bankSerialNo = bankSerialNo;
    }

    public String getCdFlag() {
        return cdFlag;
    }

    public void setCdFlag(String cdFlag) {
        this.cdFlag = cdFlag;
    }

    public String getSubSeqNo() {
        return subSeqNo;
    }

    public void setSubSeqNo(String subSeqNo) {
        this.subSeqNo = subSeqNo;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCustomID() {
        return customID;
    }

    public void setCustomID(String customID) {
        this.customID = customID;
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

    public String getImplClassName() {
        return implClassName;
    }

    public void setImplClassName(String implClassName) {
        this.implClassName = implClassName;
    }

    public LocalDateTime getInsertTime() {
        return insertTime;
    }

    public void setInsertTime(LocalDateTime insertTime) {
        this.insertTime = insertTime;
    }

    public LocalDateTime getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(LocalDateTime updateTime) {
        this.updateTime = updateTime;
    }

    public BigDecimal getDebitAmount() {
        return debitAmount;
    }

    public void setDebitAmount(BigDecimal debitAmount) {
        this.debitAmount = debitAmount;
    }

    public BigDecimal getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(BigDecimal creditAmount) {
        this.creditAmount = creditAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public LocalDate getTransDate() {
        return transDate;
    }

    public void setTransDate(LocalDate transDate) {
        this.transDate = transDate;
    }

    public Integer getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(Integer serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * Returns the stored Boolean, which may be null, so a caller using it directly as a condition
     * must handle null first.
     */
    public Boolean getHistory() {
        return isHistory;
    }

    public void setHistory(Boolean history) {
        isHistory = history;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public LocalDateTime getTransTime() {
        return transTime;
    }

    public void setTransTime(LocalDateTime transTime) {
        this.transTime = transTime;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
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

    public String getAccType() {
        return accType;
    }

    public void setAccType(String accType) {
        this.accType = accType;
    }

    public String getSortID() {
        return sortID;
    }

    public void setSortID(String sortID) {
        this.sortID = sortID;
    }

    public String getBizRefNo() {
        return bizRefNo;
    }

    public void setBizRefNo(String bizRefNo) {
        this.bizRefNo = bizRefNo;
    }

    public String getKdFlag() {
        return kdFlag;
    }

    public void setKdFlag(String kdFlag) {
        this.kdFlag = kdFlag;
    }

    public String getAgentAccNo() {
        return agentAccNo;
    }

    public void setAgentAccNo(String agentAccNo) {
        this.agentAccNo = agentAccNo;
    }

    public String getAgentAccName() {
        return agentAccName;
    }

    public void setAgentAccName(String agentAccName) {
        this.agentAccName = agentAccName;
    }

    public String getAgentAccBankName() {
        return agentAccBankName;
    }

    public void setAgentAccBankName(String agentAccBankName) {
        this.agentAccBankName = agentAccBankName;
    }

    public String getBusType() {
        return busType;
    }

    public void setBusType(String busType) {
        this.busType = busType;
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public String getVouhNo() {
        return vouhNo;
    }

    public void setVouhNo(String vouhNo) {
        this.vouhNo = vouhNo;
    }

    public BigDecimal getAvailableBalance() {
        return availableBalance;
    }

    public void setAvailableBalance(BigDecimal availableBalance) {
        this.availableBalance = availableBalance;
    }

    public String getUniqueSeq() {
        return uniqueSeq;
    }

    public void setUniqueSeq(String uniqueSeq) {
        this.uniqueSeq = uniqueSeq;
    }

    public String getPayBankDetailSeqID() {
        return payBankDetailSeqID;
    }

    public void setPayBankDetailSeqID(String payBankDetailSeqID) {
        this.payBankDetailSeqID = payBankDetailSeqID;
    }

    public BigDecimal getTransferCharge() {
        return transferCharge;
    }

    public void setTransferCharge(BigDecimal transferCharge) {
        this.transferCharge = transferCharge;
    }

    /**
     * All four useCN accessors carry JsonIgnore, so Jackson leaves this value out when writing
     * JSON and does not fill it when reading.
     */
    @JsonIgnore
    public void setUseCN(String useCN) {
        this.useCN = useCN;
    }

    @JsonIgnore
    public String getUseCN() {
        return useCN;
    }

    /**
     * Alternate spelling of setUseCN that writes the same field, so a value set through either
     * spelling is returned by both getters; for example, setUseCn("rent") makes getUseCN() return
     * "rent".
     */
    @JsonIgnore
    public void setUseCn(String useCN) {
        this.useCN = useCN;
    }

    @JsonIgnore
    public String getUseCn() {
        return useCN;
    }

    /**
     * jsonId is independent of json; setting one never changes the other.
     */
    public String getJsonId() {
        return jsonId;
    }

    public void setJsonId(String jsonId) {
        this.jsonId = jsonId;
    }
}
