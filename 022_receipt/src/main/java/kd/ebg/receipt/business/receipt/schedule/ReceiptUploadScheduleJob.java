package kd.ebg.receipt.business.receipt.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.ebg.receipt.business.receipt.entity.HandlerType;
import kd.ebg.receipt.business.receipt.framework.ScheduleHanlder;
import kd.ebg.receipt.business.receipt.impl.handler.ReceiptUploadHandler;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.properties.SystemPropertyConfig;

import org.slf4j.MDC;

/**
 * 回单上传业务堆栈组装：the per-tenant upload schedule (ReceiptUploadHandler) as a chain of its own,
 * so finished tasks whose upload was left behind or failed are submitted again (UPLOAD ->
 * ReceiptUploadTask). Like the receipt jobs it returns at once while the non-payment channel is
 * not allowed.
 */
public class ReceiptUploadScheduleJob extends AbstractTask {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptUploadScheduleJob.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        boolean isNotPaymentAllowed = SystemPropertyConfig.NOT_PAYMENT_ALLOW.getCurrentValueAsBoolean();
        if (!isNotPaymentAllowed) {
            logger.info("非支付通道为关闭状态，不允许进行回单上传");
            return;
        }
        long start = System.currentTimeMillis();
        logger.info("回单上传调度任务开始执行");
        try {
            init(map).process();
        } finally {
            MDC.remove("schedule");
        }
        logger.info("回单上传调度任务结束,用时：{}毫秒", (System.currentTimeMillis() - start));
    }

    /**
     * The chain is the upload handler alone.
     */
    public ScheduleHanlder init(Map<String, Object> paramsMap) {
        ScheduleHanlder hanlder = new ReceiptUploadHandler(HandlerType.UPLOAD.getName());
        hanlder.setParamsMap(paramsMap);
        return hanlder;
    }
}
