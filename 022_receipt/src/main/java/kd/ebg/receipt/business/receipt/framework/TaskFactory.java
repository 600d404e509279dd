/*
 * Maps each handler type name to the constructor of its task actuator. A static block fills the
 * table once, and getTask then looks up the request's type, builds a new actuator and checks it
 * with match() before returning it. A request is rejected with a pre-check exception when its type
 * has no entry or when the actuator refuses it.
 */
package kd.ebg.receipt.business.receipt.framework;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.business.receipt.entity.HandlerType;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.ReconciliationHandlerType;
import kd.ebg.receipt.business.receipt.impl.task.BatchDownLoadTask;
import kd.ebg.receipt.business.receipt.impl.task.CreateTask;
import kd.ebg.receipt.business.receipt.impl.task.DownLoadTask;
import kd.ebg.receipt.business.receipt.impl.task.IntegrityTask;
import kd.ebg.receipt.business.receipt.impl.task.MatchTask;
import kd.ebg.receipt.business.receipt.impl.task.ReceiptUploadTask;
import kd.ebg.receipt.business.receipt.impl.task.RetryTask;
import kd.ebg.receipt.business.receipt.impl.task.reconciliation.ReconciliationUploadTask;

/**
 * Builds the task actuator for a handler request from its type. Every receipt type that submits
 * work (all but STATUS, whose handler works synchronously) and every reconciliation type has one
 * actuator; the actuator's own match() must accept the request as well.
 */
public class TaskFactory {

    /**
     * Keys are the getName() strings of both enums. A duplicate name would make the later put
     * replace the earlier actuator.
     */
    private static final Map<String, Function<ReceiptHandlerRequest, TaskActuator>> ACTUATORS = new ConcurrentHashMap<>(16);

    static {
        ACTUATORS.put(HandlerType.CREATE.getName(), CreateTask::new);
        // Today's creation reuses CreateTask. The request keeps its own type, "today_create", and
        // that is what the actuator's match() sees.
        ACTUATORS.put(HandlerType.TODAY_CREATE.getName(), CreateTask::new);
        ACTUATORS.put(HandlerType.DOWNLOAD.getName(), DownLoadTask::new);
        ACTUATORS.put(HandlerType.TODAY_DOWNLOAD.getName(), DownLoadTask::new);
        ACTUATORS.put(HandlerType.BATCH_DOWNLOAD.getName(), BatchDownLoadTask::new);
        ACTUATORS.put(HandlerType.INTEGRITY.getName(), IntegrityTask::new);
        ACTUATORS.put(HandlerType.MATCH.getName(), MatchTask::new);
        ACTUATORS.put(HandlerType.RETRY.getName(), RetryTask::new);
        ACTUATORS.put(HandlerType.UPLOAD.getName(), ReceiptUploadTask::new);
        // Fully qualified because the reconciliation CreateTask and DownLoadTask have the same
        // simple names as the imported receipt classes.
        ACTUATORS.put(ReconciliationHandlerType.CREATE.getName(),
                kd.ebg.receipt.business.receipt.impl.task.reconciliation.CreateTask::new);
        ACTUATORS.put(ReconciliationHandlerType.DOWNLOAD.getName(),
                kd.ebg.receipt.business.receipt.impl.task.reconciliation.DownLoadTask::new);
        // No entry is added for either STATUS type, so "status" or "reconciliation_status" reaches
        // the exception below.
        ACTUATORS.put(ReconciliationHandlerType.UPLOAD.getName(), ReconciliationUploadTask::new);
    }

    /**
     * Throws a pre-check exception for a request without type, for a type without actuator, and
     * when the actuator does not accept the request.
     */
    public static TaskActuator getTask(ReceiptHandlerRequest receiptHandlerRequest) {
        // A null request is treated like a request with no type, and the message then shows "null"
        // as the type.
        String type = receiptHandlerRequest == null ? null : receiptHandlerRequest.getType();
        Function<ReceiptHandlerRequest, TaskActuator> constructor = type == null ? null : ACTUATORS.get(type);
        if (constructor == null) {
            throw EBExceiptionUtil.preCheckException(String.format(ResManager.loadKDString("没有找到类型为%s的任务执行器。",
                    "TaskFactory_0", "ebg-receipt-business"), type));
        }
        // Each call builds a new actuator, so two submissions never share an instance or its
        // state.
        TaskActuator task = constructor.apply(receiptHandlerRequest);
        // As an example, "retry" maps to RetryTask. If RetryTask.match() returned false for the
        // request, the caller would get an exception instead of a task.
        if (!task.match()) {
            throw EBExceiptionUtil.preCheckException(String.format(ResManager.loadKDString("任务执行器%1$s不处理类型为%2$s的任务。",
                    "TaskFactory_1", "ebg-receipt-business"), task.getClass().getSimpleName(), type));
        }
        return task;
    }
}
