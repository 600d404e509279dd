/*
 * Parses bank response XML: parserHead checks the head element's return code, throws on failure
 * and otherwise returns its status and message, while parseRecvMsg trims raw text to start at the
 * first <ap> tag.
 */
package kd.ebg.receipt.banks.bod.cmp.service.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.jdom2.Element;

/**
 * 银行响应报文解析
 */
public class Parser {

    public static BankResponse parserHead(Element root) {
        BankResponse response = new BankResponse();
        /*
         * 获取<head>元素，解析，查看成功失败
         */
        Element head = root.getChild("head");  // 指定子元素
        String succ_flag = head.getChildTextTrim("succ_flag");  // 交易成功状态
        String ret_code = head.getChildTextTrim("ret_code");    // 返回码
        String ret_msg = head.getChildTextTrim("ret_info");         // 返回信息
        String ext_info = head.getChildTextTrim("ext_info");        // 返回拓展信息

        // A missing or empty ret_code also fails here, because only the exact string "0000" passes
        // the check.
        if (!"0000".equals(ret_code)) {
            throw EBExceiptionUtil.
            		serviceException(String.format(ResManager.loadKDString(
							"银行响应报文出错，报文返回状态：%1$s，银行返回信息：%2$s，银行返回附加信息：%3$s。",
							"Parser_4", "ebg-receipt-banks-bod-cmp", new Object[0]), ret_code, ret_msg, ext_info));
        }
        response.setResponseCode(succ_flag);
        // The message is picked in order: ext_info first, then ret_info, then a localized text
        // holding succ_flag.
        if (!StringUtils.isEmpty(ext_info)) {
            response.setResponseMessage(ext_info);
        } else if (!StringUtils.isEmpty(ret_msg)) {
            response.setResponseMessage(ret_msg);
        } else {
            response.setResponseMessage(String.format(ResManager.loadKDString("银行响应信息为空，交易状态码为：%s。", "Parser_3", 
					"ebg-receipt-banks-bod-cmp",new Object[0]), succ_flag));
        }

        return response;
    }

    public static String parseRecvMsg(String msg) {
        int startIndex = msg.indexOf("<ap>");
        // 报文中没有<ap>时原样返回
        if (startIndex < 0) {
            return msg;
        }
        // Text before the first <ap> is dropped, so "12AB<ap>x</ap>" becomes "<ap>x</ap>".
        return msg.substring(startIndex);
    }
}
