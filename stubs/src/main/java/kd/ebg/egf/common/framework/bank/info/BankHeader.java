package kd.ebg.egf.common.framework.bank.info;

import kd.ebg.egf.common.model.bank.BankAcnt;

/**
 * Stand-in for the gateway framework's header of a bank request: the account the request is for,
 * and the business type, sub type and bank version it was routed by.
 */
public class BankHeader {

    private BankAcnt acnt;

    private String bizType;

    private String subBizType;

    private String bankVersionID;

    public BankAcnt getAcnt() {
        return acnt;
    }

    public void setAcnt(BankAcnt acnt) {
        this.acnt = acnt;
    }

    /** The bank's own currency code is taken and not kept: nothing here reads it. */
    public void setBankCurrency(String bankCurrency) {
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getSubBizType() {
        return subBizType;
    }

    public void setSubBizType(String subBizType) {
        this.subBizType = subBizType;
    }

    public String getBankVersionID() {
        return bankVersionID;
    }

    public void setBankVersionID(String bankVersionID) {
        this.bankVersionID = bankVersionID;
    }
}
