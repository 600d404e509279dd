package kd.ebg.receipt.banks.ccb.ccip.service.receipt.message.biz;

/**
 * One entry of the bank's receipt index: the old interface (CCIP01) fills the receipt number,
 * the new one (CCIP11) the log number, trade detail ID and debit/credit code.
 */
public class CCBReceiptNode {

    private String accNo;
    private String receiptNo;
    private String amount;
    private String logNo;
    private String tradeDetailId;
    private String dbtCrDrcCd;

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getLogNo() {
        return logNo;
    }

    public void setLogNo(String logNo) {
        this.logNo = logNo;
    }

    public String getTradeDetailId() {
        return tradeDetailId;
    }

    public void setTradeDetailId(String tradeDetailId) {
        this.tradeDetailId = tradeDetailId;
    }

    public String getDbtCrDrcCd() {
        return dbtCrDrcCd;
    }

    public void setDbtCrDrcCd(String dbtCrDrcCd) {
        this.dbtCrDrcCd = dbtCrDrcCd;
    }
}
