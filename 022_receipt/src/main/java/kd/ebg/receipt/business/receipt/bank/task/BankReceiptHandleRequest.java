/*
 * Holds the inputs of one bank receipt handling request on top of BankRequest: transaction date,
 * account number, task id and status, bank version and login ids, and a type string. Callers can
 * fill it through the public setters or through Builder, whose build() copies its seven fields
 * onto a new instance by way of those same setters. The nested TypeEnum names four operations, and
 * each one's description is resolved through MultiLangEnumBridge when it is read.
 */
package kd.ebg.receipt.business.receipt.bank.task;

import java.time.LocalDate;

import kd.ebg.egf.common.framework.bank.info.BankRequest;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

public class BankReceiptHandleRequest extends BankRequest {
    private LocalDate transDate;
    private String accNo;
    private Long taskId;
    private Integer taskStatus;

    private String bankVersionId;
    private String bankLoginId;
    /**
     * Kept as free text, and the class does no check against the TypeEnum constants, so any value
     * passes through as set.
     */
    private String type;

    /**
     * Each constant pairs an operation with a MultiLangEnumBridge holding default text, a resource
     * key and the ebg-receipt-business project, and getDesc calls loadKDString on every read
     * instead of caching a string.
     */
    public enum TypeEnum {
        DOWNLOAD(new MultiLangEnumBridge("下载", "BankReceiptHandleRequest_0", "ebg-receipt-business")),
        IS_SUPPORT_TOADY(new MultiLangEnumBridge("判断是否支持当日回单。", "BankReceiptHandleRequest_1", "ebg-receipt-business")),
        IS_SUPPORT_PUSH_ALL(new MultiLangEnumBridge("判断是否支持批量推送回单。", "BankReceiptHandleRequest_2", "ebg-receipt-business")),
        FETCH(new MultiLangEnumBridge("获取回单列表", "BankReceiptHandleRequest_3", "ebg-receipt-business"));

        private MultiLangEnumBridge desc;

        TypeEnum(MultiLangEnumBridge desc) {
            this.desc = desc;
        }

        public String getDesc() {
            return desc.loadKDString();
        }

        /**
         * Enum constants are singletons, so changing desc alters that constant for every user in
         * the JVM.
         */
        public void setDesc(MultiLangEnumBridge desc) {
            this.desc = desc;
        }
    }

    @SdkDeprecated
    public LocalDate getTransDate() {
        return transDate;
    }

    @SdkDeprecated
    public void setTransDate(LocalDate transDate) {
        this.transDate = transDate;
    }

    @SdkDeprecated
    public String getAccNo() {
        return accNo;
    }

    @SdkDeprecated
    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    @SdkDeprecated
    public Long getTaskId() {
        return taskId;
    }

    @SdkDeprecated
    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    @SdkDeprecated
    public Integer getTaskStatus() {
        return taskStatus;
    }

    @SdkDeprecated
    public void setTaskStatus(Integer taskStatus) {
        this.taskStatus = taskStatus;
    }

    @SdkDeprecated
    public String getBankVersionId() {
        return bankVersionId;
    }

    @SdkDeprecated
    public void setBankVersionId(String bankVersionId) {
        this.bankVersionId = bankVersionId;
    }

    @SdkDeprecated
    public String getBankLoginId() {
        return bankLoginId;
    }

    @SdkDeprecated
    public void setBankLoginId(String bankLoginId) {
        this.bankLoginId = bankLoginId;
    }

    @SdkDeprecated
    public String getType() {
        return type;
    }

    @SdkDeprecated
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns a fresh Builder on each call, so builders are not shared between requests.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Any field left unset stays null in the built request, because build() copies every field
     * with no defaults or checks.
     */
    public static class Builder {
        String bankLoginId;
        String bankVersionId;
        String type;
        LocalDate transDate;
        String accNo;
        Long taskId;
        Integer taskStatus;

        public Builder bankLoginId(String bankLoginId) {
            this.bankLoginId = bankLoginId;
            return this;
        }

        public Builder bankVersionId(String bankVersionId) {
            this.bankVersionId = bankVersionId;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder accNo(String accNo) {
            this.accNo = accNo;
            return this;
        }

        /**
         * Takes a primitive long, so a null task id cannot be passed here. The value is autoboxed
         * into the Long field, and taskId stays null only if this call is left out.
         */
        public Builder taskId(long taskId) {
            this.taskId = taskId;
            return this;
        }

        public Builder taskStatus(Integer taskStatus) {
            this.taskStatus = taskStatus;
            return this;
        }

        public Builder transDate(LocalDate transDate) {
            this.transDate = transDate;
            return this;
        }

        /**
         * Calling build() twice yields two separate requests with the same values, and the builder
         * is left unchanged for reuse.
         */
        public BankReceiptHandleRequest build() {
            BankReceiptHandleRequest bankReceiptHandleRequest = new BankReceiptHandleRequest();
            bankReceiptHandleRequest.setBankLoginId(bankLoginId);
            bankReceiptHandleRequest.setBankVersionId(bankVersionId);
            bankReceiptHandleRequest.setType(type);
            bankReceiptHandleRequest.setAccNo(accNo);
            bankReceiptHandleRequest.setTaskId(taskId);
            bankReceiptHandleRequest.setTaskStatus(taskStatus);
            bankReceiptHandleRequest.setTransDate(transDate);
            return bankReceiptHandleRequest;
        }
    }
}
