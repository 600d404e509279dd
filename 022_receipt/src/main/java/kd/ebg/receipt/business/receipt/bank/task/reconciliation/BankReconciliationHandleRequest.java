/*
 * Bundles what a bank's statement task handle needs: the date, account, task id and status, bank
 * version and login, the action type, the stored statement details and the task record itself.
 * Builder gathers the values, and build() copies each one onto a new request, null ones included.
 * A handle then reads the date, account, status, bank keys and details through the getters.
 */
package kd.ebg.receipt.business.receipt.bank.task.reconciliation;

import java.time.LocalDate;
import java.util.List;

import kd.ebg.egf.common.framework.bank.info.BankRequest;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;

/**
 * Request handed to a bank's statement task handle: the task, its stored statement files and what
 * to do (type FETCH or DOWNLOAD of BankReceiptHandleRequest.TypeEnum, taskStatus PROCESSING or
 * DOWNLOADING).
 */
public class BankReconciliationHandleRequest extends BankRequest {
    /**
     * Statement date the task covers, passed to the handle unchanged.
     */
    private LocalDate transDate;
    private String accNo;
    /**
     * Kept as a boxed Long, so a request built without calling taskId(...) carries null.
     */
    private Long taskId;
    /**
     * Holds an Integer code for the task's current state, which the handle reads to choose its
     * next step.
     */
    private Integer taskStatus;
    private String bankVersionId;
    private String bankLoginId;
    private String type;
    /**
     * Stored by reference: the handle works on the same list object that the caller passed in.
     */
    private List<ReconciliationDetail> details;
    private ReconciliationInfo task;

    public LocalDate getTransDate() {
        return transDate;
    }

    public void setTransDate(LocalDate transDate) {
        this.transDate = transDate;
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Integer getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(Integer taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getBankVersionId() {
        return bankVersionId;
    }

    public void setBankVersionId(String bankVersionId) {
        this.bankVersionId = bankVersionId;
    }

    public String getBankLoginId() {
        return bankLoginId;
    }

    public void setBankLoginId(String bankLoginId) {
        this.bankLoginId = bankLoginId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<ReconciliationDetail> getDetails() {
        return details;
    }

    public void setDetails(List<ReconciliationDetail> details) {
        this.details = details;
    }

    public void setTask(ReconciliationInfo task) {
        this.task = task;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private LocalDate transDate;
        private String accNo;
        private Long taskId;
        private Integer taskStatus;
        private String bankVersionId;
        private String bankLoginId;
        private String type;
        private List<ReconciliationDetail> details;
        private ReconciliationInfo task;

        public Builder transDate(LocalDate transDate) {
            this.transDate = transDate;
            return this;
        }

        public Builder accNo(String accNo) {
            this.accNo = accNo;
            return this;
        }

        /**
         * Takes a primitive long, so passing a null Long here throws a NullPointerException during
         * unboxing before the value is stored.
         */
        public Builder taskId(long taskId) {
            this.taskId = taskId;
            return this;
        }

        public Builder taskStatus(Integer taskStatus) {
            this.taskStatus = taskStatus;
            return this;
        }

        public Builder bankVersionId(String bankVersionId) {
            this.bankVersionId = bankVersionId;
            return this;
        }

        public Builder bankLoginId(String bankLoginId) {
            this.bankLoginId = bankLoginId;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder details(List<ReconciliationDetail> details) {
            this.details = details;
            return this;
        }

        public Builder task(ReconciliationInfo task) {
            this.task = task;
            return this;
        }

        /**
         * Copies every field, null or not, so setters left uncalled leave nulls on the request.
         * Calling build() twice gives two requests that share the same details list and task
         * object.
         */
        public BankReconciliationHandleRequest build() {
            BankReconciliationHandleRequest request = new BankReconciliationHandleRequest();
            request.setTransDate(transDate);
            request.setAccNo(accNo);
            request.setTaskId(taskId);
            request.setTaskStatus(taskStatus);
            request.setBankVersionId(bankVersionId);
            request.setBankLoginId(bankLoginId);
            request.setType(type);
            request.setDetails(details);
            request.setTask(task);
            return request;
        }
    }
}
