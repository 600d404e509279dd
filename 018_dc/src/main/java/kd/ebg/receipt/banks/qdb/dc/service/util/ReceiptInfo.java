package kd.ebg.receipt.banks.qdb.dc.service.util;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * What identifies one receipt at the bank, taken from a transaction detail: the bank's receipt
 * number plus the detail's fields that the receipt query and the match rule use.
 * <p>
 * In text form the fields are joined by "_" in this order: receiptNo, orderFlowNo, SUBSEQ1, ecTran,
 * tellerID, oppositeAccNo, transferAmt, onloanFlag, transDate. DetailImpl keeps the receipt number
 * in DetailInfo.receiptNo and the other fields, joined the same way, in reversed2, so
 * receiptNo + "_" + reversed2 is the whole text, e.g.
 * "QD20240501000001_0000123456_1_TR01_T001_6222600000001111_5000.00_C_20240501".
 */
public class ReceiptInfo {

    public static final String SEPARATOR = "_";

    private static final int FIELD_COUNT = 9;

    private String receiptNo;
    private String orderFlowNo;
    private String subSeq1;
    private String ecTran;
    private String tellerID;
    private String oppositeAccNo;
    private String transferAmt;
    private String onloanFlag;
    private String transDate;

    /**
     * Parses the "_" joined text described in the class comment; empty fields stay empty. Fewer
     * than nine fields is an error.
     */
    public static ReceiptInfo transform(String info) {
        String[] fields = info == null ? new String[0] : info.split(SEPARATOR, -1);
        if (fields.length < FIELD_COUNT) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("回单信息格式不正确：%s。",
                    "ReceiptInfo_0", "ebg-receipt-banks-qdb-dc"), info));
        }
        ReceiptInfo receiptInfo = new ReceiptInfo();
        receiptInfo.setReceiptNo(fields[0]);
        receiptInfo.setOrderFlowNo(fields[1]);
        receiptInfo.setSubSeq1(fields[2]);
        receiptInfo.setEcTran(fields[3]);
        receiptInfo.setTellerID(fields[4]);
        receiptInfo.setOppositeAccNo(fields[5]);
        receiptInfo.setTransferAmt(fields[6]);
        receiptInfo.setOnloanFlag(fields[7]);
        receiptInfo.setTransDate(fields[8]);
        return receiptInfo;
    }

    /**
     * The detail-side part of the text (all fields but receiptNo), as kept in DetailInfo.reversed2.
     */
    public static String joinDetailFields(String orderFlowNo, String subSeq1, String ecTran, String tellerID,
                                          String oppositeAccNo, String transferAmt, String onloanFlag, String transDate) {
        return String.join(SEPARATOR, clean(orderFlowNo), clean(subSeq1), clean(ecTran), clean(tellerID),
                clean(oppositeAccNo), clean(transferAmt), clean(onloanFlag), clean(transDate));
    }

    /**
     * JSON of the fields under the names the match rule of QdbMetaDataImpl reads (oppositeAccNo,
     * transferAmt, onloanFlag, orderFlowNo, ecTran, SUBSEQ1, tellerID), plus receiptNo and
     * transDate.
     */
    public String toJSONStr() {
        Map<String, String> json = new LinkedHashMap<>(16);
        json.put("receiptNo", receiptNo);
        json.put("orderFlowNo", orderFlowNo);
        json.put("SUBSEQ1", subSeq1);
        json.put("ecTran", ecTran);
        json.put("tellerID", tellerID);
        json.put("oppositeAccNo", oppositeAccNo);
        json.put("transferAmt", transferAmt);
        json.put("onloanFlag", onloanFlag);
        json.put("transDate", transDate);
        return JSON.toJSONString(json);
    }

    /** A null value becomes "", and "_" inside a value becomes "-" so the text keeps its fields. */
    private static String clean(String value) {
        return value == null ? "" : value.trim().replace(SEPARATOR, "-");
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public String getOrderFlowNo() {
        return orderFlowNo;
    }

    public void setOrderFlowNo(String orderFlowNo) {
        this.orderFlowNo = orderFlowNo;
    }

    public String getSubSeq1() {
        return subSeq1;
    }

    public void setSubSeq1(String subSeq1) {
        this.subSeq1 = subSeq1;
    }

    public void setEcTran(String ecTran) {
        this.ecTran = ecTran;
    }

    public String getTellerID() {
        return tellerID;
    }

    public void setTellerID(String tellerID) {
        this.tellerID = tellerID;
    }

    public void setOppositeAccNo(String oppositeAccNo) {
        this.oppositeAccNo = oppositeAccNo;
    }

    public void setTransferAmt(String transferAmt) {
        this.transferAmt = transferAmt;
    }

    public void setOnloanFlag(String onloanFlag) {
        this.onloanFlag = onloanFlag;
    }

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }
}
