/*
 * Builds the form-style payload for bank business requests and reports whether the bank parameters
 * select the CFCA signing and communication service.
 */
package kd.ebg.receipt.banks.bosh.dc.service.api.utils;

import java.time.format.DateTimeFormatter;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.receipt.banks.bosh.dc.BoshMetaDataImpl;

public class Packer {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(Packer.class);
    private static final DateTimeFormatter dateTimePattern = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /**
     * Values are appended without URL encoding, so ("S1", "q", "x") gives
     * dse_sessionId=S1&opName=q&reqData=x.
     */
    public static String getCommonBizReqData(String dse_sessionId, String opName, String reqData) {
        StringBuilder localStringBuilder = new StringBuilder();
        localStringBuilder.append("dse_sessionId").append("=").append(dse_sessionId).append("&").append("opName")
                .append("=").append(opName).append("&").append("reqData").append("=").append(reqData);

        return localStringBuilder.toString();
    }

    /**
     * The match is case-insensitive; null or any other value gives false, and the choice is logged
     * on every call.
     */
    public static boolean isCFCA() {
        String bankFrontChoose = RequestContextUtils.getBankParameterValue(BoshMetaDataImpl.bankFrontChoose);
        logger.info("签名、通讯服务软件选择:{}", bankFrontChoose);
        if ("CFCA".equalsIgnoreCase(bankFrontChoose)) {
            return true;
        } else {
            return false;
        }
    }
}
