/*
 * Reads a YQ401 reply and returns the FILE_NAME text from main_data when comm_head's rsp_no equals
 * SUCCESS, ignoring case. A null or blank reply, or any other code, throws a ReceiptException.
 */
package kd.ebg.receipt.banks.gzrcb.dc.service.receipt.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

import org.jdom2.Element;

public class ResponseParser {
    public static String receiptParser(String response){
        if(response == null || response.trim().length() == 0){
            throw new ReceiptException(ResManager.loadKDString("广州农信银行电子回单查询[YQ401]响应报文为空。","ResponseParser_4", "ebg-receipt-banks-gzrcb-dc", new Object[0]));
        }

        Element msg = JDomUtils.str2DocUTF8(response).getRootElement();
        Element comm_head = JDomUtils.getUnNullChildElement(msg, "comm_head");
        String rsp_no = JDomUtils.getUnNullChildText(comm_head, "rsp_no");
        String rsp_msg = JDomUtils.getUnNullChildText(comm_head, "rsp_msg");
        if ("SUCCESS".equalsIgnoreCase(rsp_no)) {
            Element main_data = JDomUtils.getUnNullChildElement(msg, "main_data");
            return JDomUtils.getUnNullChildText(main_data, "FILE_NAME");
        }else {
            // The error message carries both rsp_no and rsp_msg, so an empty code still surfaces
            // as a failure with whatever text the bank sent.
            throw new ReceiptException(String.format(ResManager.loadKDString("银行返回错误。返回码：%1$s返回信息：%2$s。","ResponseParser_5", "ebg-receipt-banks-gzrcb-dc", new Object[0]),rsp_no,rsp_msg));
        }
    }

}
