package kd.ebg.receipt.banks.ccb.ccip.service.receipt.message.biz;

/**
 * One receipt file the bank prepared for an index entry: the bank's file name (fetched later with
 * CCIP03) and the values of the entry the local file name is built from.
 */
public class FileInfoNode {

    private String fileName;
    private String receiptNo;
    private String amount;
    private String logNo;
    private String tradeDetailId;
    private String dbtCrDrcCd;

    /**
     * Copies the index entry's values; the file name is set from the bank's answer.
     */
    public static FileInfoNode of(CCBReceiptNode node, String fileName) {
        FileInfoNode info = new FileInfoNode();
        info.setFileName(fileName);
        info.setReceiptNo(node.getReceiptNo());
        info.setAmount(node.getAmount());
        info.setLogNo(node.getLogNo());
        info.setTradeDetailId(node.getTradeDetailId());
        info.setDbtCrDrcCd(node.getDbtCrDrcCd());
        return info;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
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
