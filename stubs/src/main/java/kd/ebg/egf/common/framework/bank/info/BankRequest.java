package kd.ebg.egf.common.framework.bank.info;

import kd.ebg.egf.common.model.bank.BankAcnt;

/**
 * Stand-in for the gateway framework's base of every bank request: it carries the request header
 * (account and routing data).
 */
public class BankRequest {

    private BankHeader header;

    public BankHeader getHeader() {
        return header;
    }

    public void setHeader(BankHeader header) {
        this.header = header;
    }

    /** The header's account, or null while no header is set. */
    public BankAcnt getAcnt() {
        return header == null ? null : header.getAcnt();
    }
}
