/*
 * Holds, as plain text fields, one account's balance feedback for a single statement, to be sent
 * to the bank.
 */
package kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation;

import kd.ebg.egf.common.framework.bank.info.BankRequest;

/**
 * Balance reconciliation feedback for one bank statement: the statement (reconciliationNo,
 * reconciliationYearMonth yyyyMM), whether the balances agree (balanceStatus Y or N of
 * BalanceReconciliationStatusEnum) and, when they do not, book balance, difference and cause.
 * Amounts are decimal text.
 */
public class BalanceReconciliationRequestEB extends BankRequest {
    /**
     * Every field starts as null, and the setters store values unchecked.
     */
    private String accNo;
    private String reconciliationNo;
    private String reconciliationYearMonth;
    /**
     * The field is kept as a String and is not checked against the enum here, so any text is
     * passed on as given.
     */
    private String balanceStatus;
    /**
     * Amounts stay as text, and nothing here parses them, so their format is whatever the caller
     * put in.
     */
    private String balance;
    private String differenceBalance;
    private String adjustCause;

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getReconciliationNo() {
        return reconciliationNo;
    }

    public void setReconciliationNo(String reconciliationNo) {
        this.reconciliationNo = reconciliationNo;
    }

    public String getReconciliationYearMonth() {
        return reconciliationYearMonth;
    }

    public void setReconciliationYearMonth(String reconciliationYearMonth) {
        this.reconciliationYearMonth = reconciliationYearMonth;
    }

    public String getBalanceStatus() {
        return balanceStatus;
    }

    public void setBalanceStatus(String balanceStatus) {
        this.balanceStatus = balanceStatus;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getDifferenceBalance() {
        return differenceBalance;
    }

    public void setDifferenceBalance(String differenceBalance) {
        this.differenceBalance = differenceBalance;
    }

    public String getAdjustCause() {
        return adjustCause;
    }

    public void setAdjustCause(String adjustCause) {
        this.adjustCause = adjustCause;
    }
}
