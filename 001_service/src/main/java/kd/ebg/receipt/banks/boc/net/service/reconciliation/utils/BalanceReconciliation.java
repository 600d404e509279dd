package kd.ebg.receipt.banks.boc.net.service.reconciliation.utils;

/**
 * One account's balance feedback of a statement (b2e0360 confirmdata): account, difference
 * amount, book balance and the cause of the difference. Amounts are decimal text.
 */
public class BalanceReconciliation {

    private String accNo;
    private String amount;
    private String bokbal;
    private String opreason;

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getBokbal() {
        return bokbal;
    }

    public void setBokbal(String bokbal) {
        this.bokbal = bokbal;
    }

    public String getOpreason() {
        return opreason;
    }

    public void setOpreason(String opreason) {
        this.opreason = opreason;
    }
}
