/*
 * Runs the bank-statement pipeline once per schedule trigger. It first checks the non-payment
 * switch, then links four handlers into a chain and starts the chain at the create step. Every
 * handler holds the same parameter map and a link to the handler after it. The MDC key "schedule"
 * is removed in finally, whatever process() does, so a leftover logging tag does not carry over to
 * later work on the same thread.
 */
package kd.ebg.receipt.business.receipt.schedule;

import java.util.Map;
import java.util.Stack;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.ebg.receipt.business.receipt.entity.ReconciliationHandlerType;
import kd.ebg.receipt.business.receipt.framework.ScheduleHanlder;
import kd.ebg.receipt.business.receipt.impl.handler.reconciliation.CreateTaskHandler;
import kd.ebg.receipt.business.receipt.impl.handler.reconciliation.DownLoadTaskHandler;
import kd.ebg.receipt.business.receipt.impl.handler.reconciliation.ReconciliationUploadHandler;
import kd.ebg.receipt.business.receipt.impl.handler.reconciliation.TaskStatusHandler;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.properties.SystemPropertyConfig;

import org.slf4j.MDC;

/**
 * 对账单业务堆栈组装：the statement chain Create, Status, Download, Upload, run per schedule trigger.
 * Like the receipt jobs it returns at once while the non-payment channel is not allowed.
 */
public class ReconciliationScheduleJob extends AbstractTask {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(ReconciliationScheduleJob.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        boolean isNotPaymentAllowed = SystemPropertyConfig.NOT_PAYMENT_ALLOW.getCurrentValueAsBoolean();
        if (!isNotPaymentAllowed) {
            logger.info("非支付通道为关闭状态，不允许进行对账单查询与下载");
            return;
        }
        long start = System.currentTimeMillis();
        logger.info("对账单调度任务开始执行");
        try {
            init(map).process();
        } finally {
            MDC.remove("schedule");
        }
        logger.info("对账单调度任务结束,用时：{}毫秒", (System.currentTimeMillis() - start));
    }

    /**
     * Builds the chain and returns its head; handlers run in push order.
     */
    public ScheduleHanlder init(Map<String, Object> paramsMap) {
        // A stack reverses the push order so the chain can be linked from its tail. The last
        // handler pushed is popped first and gets a null next handler.
        Stack<ScheduleHanlder> stack = new Stack<ScheduleHanlder>();
        stack.push(new CreateTaskHandler(ReconciliationHandlerType.CREATE.getName()));
        stack.push(new TaskStatusHandler(ReconciliationHandlerType.STATUS.getName()));
        stack.push(new DownLoadTaskHandler(ReconciliationHandlerType.DOWNLOAD.getName()));
        stack.push(new ReconciliationUploadHandler(ReconciliationHandlerType.UPLOAD.getName()));
        ScheduleHanlder hanlder = null;
        ScheduleHanlder nextHanlder = null;
        // Trace of the loop: pop Upload (next is null), then Download (next is Upload), then
        // Status (next is Download), then Create (next is Status). The loop ends with hanlder
        // pointing at Create.
        while (!stack.empty()) {
            hanlder = stack.pop();
            hanlder.setParamsMap(paramsMap);
            hanlder.setNextHandler(nextHanlder);
            nextHanlder = hanlder;
        }
        // This is the head of the chain, so calling process() on it starts at the create step.
        return hanlder;
    }
}
