package kd.ebg.receipt.business.detail.atomic;

import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.bank.api.IBankServiceDesc;
import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.detail.bank.EBBankDetailResponse;

/**
 * History transaction detail query of a bank version (past date ranges), for banks that query
 * history through a separate service or that declare the same service for both.
 */
public interface IHisDetail extends IBankServiceDesc, IBankService<BankDetailRequest, EBBankDetailResponse, BankDetailRequest> {
}
