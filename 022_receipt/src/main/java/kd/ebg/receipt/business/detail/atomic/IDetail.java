package kd.ebg.receipt.business.detail.atomic;

import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.bank.api.IBankServiceDesc;
import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.detail.bank.EBBankDetailResponse;

/**
 * Transaction detail query of a bank version (current and recent days).
 */
public interface IDetail extends IBankServiceDesc, IBankService<BankDetailRequest, EBBankDetailResponse, BankDetailRequest> {
}
