package kd.ebg.receipt.business.detail.bank;

import java.util.List;

import kd.ebg.egf.common.framework.bank.info.EBBankResponse;
import kd.ebg.receipt.common.model.DetailInfo;

/**
 * Transaction details a bank returned for one detail query (one page when the query pages).
 */
public class EBBankDetailResponse extends EBBankResponse {
    private List<DetailInfo> details;

    public EBBankDetailResponse(List<DetailInfo> details) {
        this.details = details;
    }

    public List<DetailInfo> getDetails() {
        return details;
    }
}
