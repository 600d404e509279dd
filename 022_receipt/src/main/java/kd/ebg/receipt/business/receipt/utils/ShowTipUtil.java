/*
 * Builds a localized error tip from a response code and message, filling in resource-bundle text
 * for whichever of the two is empty.
 */
package kd.ebg.receipt.business.receipt.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.utils.string.StringUtils;

public class ShowTipUtil {

    public static String getResponseErrorTips(String returnCode, String returnMsg) {
        if (StringUtils.isEmpty(returnCode)) {
            // An empty code is replaced by the "response code is empty" text. Otherwise the code
            // is wrapped in the "response code %s" template.
            returnCode = ResManager.loadKDString("请求响应码为空","ShowTipUtil_0","ebg-receipt-business");
        } else {
            returnCode = String.format(ResManager.loadKDString("请求响应码%s","ShowTipUtil_1","ebg-receipt-business"), returnCode);
        }
        if (StringUtils.isEmpty(returnMsg)) {
            returnMsg = ResManager.loadKDString("请求报错信息为空","ShowTipUtil_2","ebg-receipt-business");
        }
        // The final template places the prepared code text at %1$s and the message text at %2$s.
        return String.format(ResManager.loadKDString("响应数据存在不合规信息，%1$s：%2$s。","ShowTipUtil_3","ebg-receipt-business"), returnCode, returnMsg);
    }
}
