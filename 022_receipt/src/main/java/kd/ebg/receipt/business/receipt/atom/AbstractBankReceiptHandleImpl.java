package kd.ebg.receipt.business.receipt.atom;

import java.util.Objects;

import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;

/**
 * Base of the bank plug-ins' receipt task handles: the "fetch list" handle (task PROCESSING) and the
 * "download" handle (task DOWNLOADING). Subclasses implement doBiz and usually match by the task
 * status of the request.
 */
public abstract class AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    @Override
    public abstract BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request);

    /**
     * By default a handle serves the request when its type is the fetch type and the task is being
     * preprocessed, or its type is the download type and the task is downloading.
     */
    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null || request.getTaskStatus() == null) {
            return false;
        }
        int status = request.getTaskStatus().intValue();
        if (Objects.equals(BankReceiptHandleRequest.TypeEnum.FETCH.name(), request.getType())) {
            return status == TaskStatus.PROCESSING.getId();
        }
        if (Objects.equals(BankReceiptHandleRequest.TypeEnum.DOWNLOAD.name(), request.getType())) {
            return status == TaskStatus.DOWNLOADING.getId();
        }
        return false;
    }
}
