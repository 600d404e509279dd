package kd.ebg.receipt.business.receipt.atom;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.business.receipt.bank.ReceiptInfo;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;

/**
 * Receipt data carried over from a bank receipt request (through the front machine or the front
 * proxy) for the receipt handles: a bank plug-in offers the query it supports, as the raw records
 * of its answer (process, e.g. all pages of a receipt list) or as receipts of one account and day
 * (queryReceiptList). A query the plug-in does not offer fails with a service exception.
 */
public interface IBankReceiptTransfer {

    /**
     * All records the bank answers to the request, one map of field to value per record.
     */
    default List<? extends Map<String, ?>> process(BankReceiptRequest request) {
        throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("%s未实现回单记录查询。",
                "IBankReceiptTransfer_0", "ebg-receipt-business"), getClass().getSimpleName()));
    }

    /**
     * The receipts of the account on the date.
     */
    default List<ReceiptInfo> queryReceiptList(String accNo, LocalDate transDate) {
        throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("%s未实现回单列表查询。",
                "IBankReceiptTransfer_1", "ebg-receipt-business"), getClass().getSimpleName()));
    }
}
