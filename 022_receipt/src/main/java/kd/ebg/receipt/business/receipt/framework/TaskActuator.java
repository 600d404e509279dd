package kd.ebg.receipt.business.receipt.framework;

import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;

/**
 * One unit of work a schedule handler submits to a pool: preTask, then subProcess, then afterTask.
 * A preTask that returns false (the task is held elsewhere, nothing to do) ends the run without
 * subProcess and afterTask, so preTask only sets up state that afterTask releases once it returns
 * true. Implementations are picked by TaskFactory through match().
 */
public abstract class TaskActuator implements Runnable {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(TaskActuator.class);

    protected ReceiptHandlerRequest receiptHandlerRequest;

    public TaskActuator(ReceiptHandlerRequest receiptHandlerRequest) {
        this.receiptHandlerRequest = receiptHandlerRequest;
    }

    /**
     * Sets up the run. false skips subProcess and afterTask.
     */
    public boolean preTask() {
        return true;
    }

    public abstract void subProcess();

    /**
     * Releases what preTask set up. Runs after subProcess, also when subProcess failed.
     */
    public boolean afterTask() {
        return true;
    }

    /**
     * Whether this actuator handles the request's type.
     */
    public abstract boolean match();

    /**
     * Handles one receipt detail of the task, for actuators that work detail by detail.
     */
    public void doTask(DownloadListDetail detail) {
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        String name = getClass().getSimpleName();
        try {
            if (!preTask()) {
                logger.info("任务执行器-{}-前置处理未通过，本次不执行：{}", name, receiptHandlerRequest);
                return;
            }
        } catch (Throwable e) {
            logger.error("任务执行器-" + name + "-前置处理异常：" + e.getMessage(), e);
            return;
        }
        try {
            subProcess();
        } catch (Throwable e) {
            logger.error("任务执行器-" + name + "-执行异常：" + e.getMessage(), e);
        } finally {
            try {
                afterTask();
            } catch (Throwable e) {
                logger.error("任务执行器-" + name + "-后置处理异常：" + e.getMessage(), e);
            }
        }
        logger.monitorInfo("ebg-receiptTask-{}-taskId：{}-total：{} ms", name,
                receiptHandlerRequest == null ? null : receiptHandlerRequest.getTaskId(),
                System.currentTimeMillis() - start);
    }
}
