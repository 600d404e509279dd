package kd.ebg.receipt.business.receipt.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.properties.SystemPropertyConfig;

/**
 * Gate of the receipt query service. Receipt queries run only while the non-payment channel is
 * allowed (SystemPropertyConfig.NOT_PAYMENT_ALLOW), the same switch the receipt schedule jobs
 * check before they build their chain.
 */
public class AccessUtils {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(AccessUtils.class);

    /**
     * Throws a service exception when receipt queries are not allowed.
     */
    public static void checkQueryAllowed(EBContext context) {
        boolean isNotPaymentAllowed = SystemPropertyConfig.NOT_PAYMENT_ALLOW.getCurrentValueAsBoolean();
        if (!isNotPaymentAllowed) {
            logger.info("非支付通道为关闭状态，不允许进行回单查询与下载-租户：{}", context == null ? null : context.getCustomID());
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("非支付通道为关闭状态，不允许进行回单查询与下载。",
                    "AccessUtils_0", "ebg-receipt-business"));
        }
    }
}
