/*
 * Runs the same-day receipt job. It has the same NOT_PAYMENT_ALLOW gate and the same six-stage
 * handler chain as the regular receipt schedule. The create and download stages are built with the
 * TODAY_CREATE and TODAY_DOWNLOAD handler types; the status, integrity, match and retry stages use
 * the shared types. init links the stacked handlers so the create handler is returned as the entry
 * point. execute then calls process on it, and each handler receives the caller's parameter map.
 */
package kd.ebg.receipt.business.receipt.schedule;

import java.util.Map;
import java.util.Stack;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.receipt.business.receipt.entity.HandlerType;
import kd.ebg.receipt.business.receipt.framework.ScheduleHanlder;
import kd.ebg.receipt.business.receipt.impl.handler.CreateTaskHandler;
import kd.ebg.receipt.business.receipt.impl.handler.DownLoadTaskHandler;
import kd.ebg.receipt.business.receipt.impl.handler.IntegrityHandler;
import kd.ebg.receipt.business.receipt.impl.handler.MatchHandler;
import kd.ebg.receipt.business.receipt.impl.handler.RetryHandler;
import kd.ebg.receipt.business.receipt.impl.handler.TaskStatusHandler;
import kd.ebg.receipt.common.framework.properties.SystemPropertyConfig;

import org.slf4j.MDC;

/**
 * 当日回单业务堆栈组装，自定义定时任务由这里触发
 */
public class TodayReceiptScheduleJob extends AbstractTask {
    /**
     * Replaced on each execute call, so it refers only to the chain built for the latest run.
     */
    private ScheduleHanlder hanlder;

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(TodayReceiptScheduleJob.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // A false value stops the job before any handler is created; the only effect is an info
        // log.
        boolean isNotPaymentAllowed = SystemPropertyConfig.NOT_PAYMENT_ALLOW.getCurrentValueAsBoolean();
        if (!isNotPaymentAllowed) {
            logger.info("非支付通道为关闭状态，不允许进行回单查询与下载");
            return;
        }
        long start = System.currentTimeMillis();
        logger.info("回单调度任务开始执行");

        // The finally block removes the schedule MDC key even when process throws. The
        // elapsed-time log after it runs only when process returns normally.
        try {
            hanlder = init(map);
            hanlder.process();
        } finally {
            MDC.remove("schedule");
        }

        long end = System.currentTimeMillis();
        logger.info("回单调度任务结束,用时：{}毫秒", (end - start));
    }

    /**
     * Handlers are pushed create, status, download, integrity, match, retry and popped in reverse.
     * Each popped handler points to the previously popped one, giving create → status → download →
     * integrity → match → retry.
     */
    public ScheduleHanlder init(Map<String, Object> paramsMap) {
        Stack<ScheduleHanlder> scheduleHanlderStack = new Stack<ScheduleHanlder>();

        // TODAY_CREATE and TODAY_DOWNLOAD (at the download stage) are the two places where this
        // chain differs from the regular receipt job.
        CreateTaskHandler createTaskHandler = new CreateTaskHandler(HandlerType.TODAY_CREATE.getName());//嗲用创建回单
        scheduleHanlderStack.push(createTaskHandler);
        TaskStatusHandler taskStatusHandler = new TaskStatusHandler(HandlerType.STATUS.getName());//查询状态
        scheduleHanlderStack.push(taskStatusHandler);
        DownLoadTaskHandler downLoadTaskHandler = new DownLoadTaskHandler(HandlerType.TODAY_DOWNLOAD.getName());//调用下载回单
        scheduleHanlderStack.push(downLoadTaskHandler);

        IntegrityHandler integrityHandler = new IntegrityHandler(HandlerType.INTEGRITY.getName());//任务清单完整性校验
        scheduleHanlderStack.push(integrityHandler);
        MatchHandler matchHandler = new MatchHandler(HandlerType.MATCH.getName());//任务清单匹配
        scheduleHanlderStack.push(matchHandler);

        //从堆栈里拿出来的顺序是反的
        RetryHandler retryHandler = new RetryHandler(HandlerType.RETRY.getName());//重试
        scheduleHanlderStack.push(retryHandler);

        ScheduleHanlder hanlder = null;
        ScheduleHanlder nextHanlder = null;
        // When the stack empties, hanlder holds create, the head of the chain, which is returned
        // to execute.
        while (!scheduleHanlderStack.empty()) {
            hanlder = scheduleHanlderStack.pop();
            hanlder.setParamsMap(paramsMap);
            hanlder.setNextHandler(nextHanlder);
            nextHanlder = hanlder;
        }
        //返回任务执行的入口点
        return hanlder;
    }


}
