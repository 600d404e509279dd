/*
 * Reports the bank's reply to a balance feedback, echoing the statement number and year-month it
 * concerns. The success and fail factories differ only in the flag they pass to the shared private
 * build, which fills every field through the setters. Callers then read isSuccess together with
 * the bank's own code and message.
 */
package kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation;

import kd.ebg.egf.common.framework.bank.info.EBBankResponse;

/**
 * Bank's answer to a balance reconciliation feedback, for the statement it concerns. success tells
 * whether the bank accepted the feedback; bankCode and bankMessage are the bank's own status.
 */
public class BalanceReconciliationResponseEB extends EBBankResponse {
    private boolean success;
    private String reconciliationNo;
    private String reconciliationYearMonth;
    private String bankCode;
    private String bankMessage;

    /**
     * Marks the reply as accepted. The bank's code and message are stored as given, so they can
     * still carry a bank-side warning.
     */
    public static BalanceReconciliationResponseEB success(String reconciliationNo, String reconciliationYearMonth,
                                                          String bankCode, String bankMessage) {
        return build(true, reconciliationNo, reconciliationYearMonth, bankCode, bankMessage);
    }

    /**
     * Marks the reply as rejected. The statement keys are still echoed, so the caller can tell
     * which feedback failed.
     */
    public static BalanceReconciliationResponseEB fail(String reconciliationNo, String reconciliationYearMonth,
                                                       String bankCode, String bankMessage) {
        return build(false, reconciliationNo, reconciliationYearMonth, bankCode, bankMessage);
    }

    /**
     * Used by both factories, so the two results have the same shape and differ only in the
     * success flag.
     */
    private static BalanceReconciliationResponseEB build(boolean success, String reconciliationNo,
                                                         String reconciliationYearMonth, String bankCode, String bankMessage) {
        BalanceReconciliationResponseEB response = new BalanceReconciliationResponseEB();
        response.setSuccess(success);
        response.setReconciliationNo(reconciliationNo);
        response.setReconciliationYearMonth(reconciliationYearMonth);
        response.setBankCode(bankCode);
        response.setBankMessage(bankMessage);
        return response;
    }

    /**
     * Reflects only the flag chosen by the factory; bankCode is not read to decide it.
     */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setReconciliationNo(String reconciliationNo) {
        this.reconciliationNo = reconciliationNo;
    }

    public void setReconciliationYearMonth(String reconciliationYearMonth) {
        this.reconciliationYearMonth = reconciliationYearMonth;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public String getBankMessage() {
        return bankMessage;
    }

    public void setBankMessage(String bankMessage) {
        this.bankMessage = bankMessage;
    }
}
