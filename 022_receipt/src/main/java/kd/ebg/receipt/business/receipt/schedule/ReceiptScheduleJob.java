/*
 * Runs the scheduled receipt job: it checks the system property NOT_PAYMENT_ALLOW and returns
 * early when it is off. Otherwise it builds a chain of handlers and calls process on the chain's
 * entry point. init pushes six handlers onto a stack and then pops them, linking each popped
 * handler to the one popped before it. The result is the chain create → status → download →
 * integrity → match → retry. Every handler in the chain gets the same task parameter map.
 */
package kd.ebg.receipt.business.receipt.schedule;

import java.util.Map;
import java.util.Stack;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.ebg.receipt.business.receipt.entity.HandlerType;
import kd.ebg.receipt.business.receipt.framework.ScheduleHanlder;
import kd.ebg.receipt.business.receipt.impl.handler.CreateTaskHandler;
import kd.ebg.receipt.business.receipt.impl.handler.DownLoadTaskHandler;
import kd.ebg.receipt.business.receipt.impl.handler.IntegrityHandler;
import kd.ebg.receipt.business.receipt.impl.handler.MatchHandler;
import kd.ebg.receipt.business.receipt.impl.handler.RetryHandler;
import kd.ebg.receipt.business.receipt.impl.handler.TaskStatusHandler;
import kd.ebg.receipt.common.framework.properties.SystemPropertyConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * 业务堆栈组装，自定义定时任务由这里触发
 */
public class ReceiptScheduleJob extends AbstractTask {

    /**
     * Overwritten on every execute call with a newly built chain, so it only holds the chain of
     * the most recent run.
     */
    private ScheduleHanlder hanlder;

    private static final Logger logger = LoggerFactory.getLogger(ReceiptScheduleJob.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // When this flag is false the job only logs that the non-payment channel is closed and
        // returns, building no handlers.
        boolean isNotPaymentAllowed = SystemPropertyConfig.NOT_PAYMENT_ALLOW.getCurrentValueAsBoolean();
        // Tags log lines from this run as scheduled; the finally block removes the key on every
        // exit path, including the early return and any exception from process.
        MDC.put("schedule", "true");
        try {
            if (!isNotPaymentAllowed) {
                logger.info("非支付通道为关闭状态，不允许进行回单查询与下载");
                return;
            }
            long start = System.currentTimeMillis();
            logger.info("回单调度任务开始执行");

            // The handler returned by init is the head of the chain, the create handler, so
            // processing starts there.
            hanlder = init(map);
            hanlder.process();

            long end = System.currentTimeMillis();
            logger.info("回单调度任务结束,用时：{}毫秒", (end - start));
        } finally {
            MDC.remove("schedule");
        }
    }

    /**
     * Push order is create, status, download, integrity, match, retry; handlers are popped in the
     * reverse order. Trace: retry gets next null, match gets next retry, and so on, until create
     * gets next status.
     */
    public ScheduleHanlder init(Map<String, Object> paramsMap) {
        Stack<ScheduleHanlder> scheduleHanlderStack = new Stack<ScheduleHanlder>();

        CreateTaskHandler createTaskHandler = new CreateTaskHandler(HandlerType.CREATE.getName());//嗲用创建回单
        scheduleHanlderStack.push(createTaskHandler);
        TaskStatusHandler taskStatusHandler = new TaskStatusHandler(HandlerType.STATUS.getName());//查询状态
        scheduleHanlderStack.push(taskStatusHandler);
        DownLoadTaskHandler downLoadTaskHandler = new DownLoadTaskHandler(HandlerType.DOWNLOAD.getName());//调用下载回单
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
        // After the loop, hanlder is the last one popped (create), which is the only handler with
        // no predecessor.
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
