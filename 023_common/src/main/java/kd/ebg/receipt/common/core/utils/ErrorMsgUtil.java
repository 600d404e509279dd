/*
 * Turns raw exception text into localized user messages by adding a configuration hint for known
 * connection errors. For a download error that reports a missing file, it gives a file-not-found
 * message; any other text is appended as it stands.
 */
package kd.ebg.receipt.common.core.utils;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

public class ErrorMsgUtil {

    public static String getLinkErrorMSG(String message) {

        String msg = ResManager.loadKDString("发送请求报文出错：","ErrorMsgUtil_0","ebg-receipt-common");
        // message must not be null. For example, text containing both the address error and the
        // port error produces the prefix plus both the IP hint and the port hint.
        if (message.contains("Address is invalid on local machine")) {
            msg = msg + ResManager.loadKDString("请检查银行前置机IP配置项。","ErrorMsgUtil_1","ebg-receipt-common");
            if (message.contains("port is not valid on remote machine")) {
                msg = msg + ResManager.loadKDString("请检查银行前置机端口配置项。","ErrorMsgUtil_2","ebg-receipt-common");
            }
        } else if (message.contains("port is not valid on remote machine")) {
            msg = msg + ResManager.loadKDString("请检查银行前置机端口配置项。","ErrorMsgUtil_2","ebg-receipt-common");
        } else {
            // Unrecognized errors keep the raw text after the localized prefix.
            msg = msg + message;
        }
        return msg;
    }

    @SdkDeprecated
    public static String getSFTPErrorMSG(String fileName, String message) {
        String msg = ResManager.loadKDString("下载回单文件发生异常：","ErrorMsgUtil_3","ebg-receipt-common");

        // The lowercase conversion with an English locale makes "No such file" match whatever the
        // server's casing.
        if (!EBGStringUtils.isEmpty(message) && message.toLowerCase(Locale.ENGLISH).contains("no such file")) {
            msg = msg + String.format(ResManager.loadKDString("银行SFTP服务器，文件[%s]不存在。","ErrorMsgUtil_7","ebg-receipt-common"), fileName);
        } else {
            msg = msg + message;
        }
        return msg;
    }
}
