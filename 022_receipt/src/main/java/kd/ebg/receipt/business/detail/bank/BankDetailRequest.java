package kd.ebg.receipt.business.detail.bank;

import java.time.LocalDate;

import kd.ebg.egf.common.framework.bank.info.BankHeader;
import kd.ebg.egf.common.framework.bank.info.BankRequest;
import kd.ebg.egf.common.model.bank.BankAcnt;

/**
 * Transaction detail query of one account (the header's account) between two dates, both
 * inclusive.
 */
public class BankDetailRequest extends BankRequest {
    private LocalDate startDate;
    private LocalDate endDate;

    /**
     * The header's account, or null without header.
     */
    public BankAcnt getAcnt() {
        BankHeader header = getHeader();
        return header == null ? null : header.getAcnt();
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDate startDate) {
        this.startDate = startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public void setEndDate(LocalDate endDate) {
        this.endDate = endDate;
    }
}
