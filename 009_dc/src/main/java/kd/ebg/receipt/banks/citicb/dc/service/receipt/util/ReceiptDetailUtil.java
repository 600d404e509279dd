package kd.ebg.receipt.banks.citicb.dc.service.receipt.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

/**
 * Reads the keys of one receipt from the file link the fetch-list handle stores for it: a JSON
 * object {"accNo": account, "brSeqNo": receipt number, "billType": business type}, the three values
 * the DLEDCDTD download asks for.
 */
public class ReceiptDetailUtil {

    public static final String ACC_NO = "accNo";
    public static final String RECEIPT_NO = "brSeqNo";
    public static final String BUSI_TYPE = "billType";

    private ReceiptDetailUtil() {
    }

    /**
     * The file link of one receipt.
     */
    public static String buildFileLink(String accNo, String receiptNo, String busiType) {
        JSONObject link = new JSONObject(true);
        link.put(ACC_NO, accNo);
        link.put(RECEIPT_NO, receiptNo);
        link.put(BUSI_TYPE, busiType);
        return link.toJSONString();
    }

    public static String getReciptNo(String fileLink) {
        return getValue(fileLink, RECEIPT_NO, true);
    }

    /**
     * The business type may be empty.
     */
    public static String getBusiType(String fileLink) {
        return getValue(fileLink, BUSI_TYPE, false);
    }

    public static String getAccNo(String fileLink) {
        return getValue(fileLink, ACC_NO, true);
    }

    private static String getValue(String fileLink, String key, boolean required) {
        JSONObject link;
        try {
            link = JSON.parseObject(fileLink);
        } catch (Exception e) {
            link = null;
        }
        if (link == null) {
            throw new ReceiptException(String.format(ResManager.loadKDString("回单文件链接格式错误：%s。", "ReceiptDetailUtil_0", "ebg-receipt-banks-citicb-dc", new Object[0]), fileLink));
        }
        String value = link.getString(key);
        if (required && EBGStringUtils.isEmpty(value)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("回单文件链接缺少%1$s：%2$s。", "ReceiptDetailUtil_1", "ebg-receipt-banks-citicb-dc", new Object[0]), key, fileLink));
        }
        return value == null ? "" : value.trim();
    }
}
