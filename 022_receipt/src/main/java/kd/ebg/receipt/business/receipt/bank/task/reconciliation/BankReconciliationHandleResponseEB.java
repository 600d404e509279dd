/*
 * Returns the outcome of a bank statement task handle. It reuses the receipt handle's ResultEnum
 * for its code and message, so callers check both handle kinds against the same codes.
 */
package kd.ebg.receipt.business.receipt.bank.task.reconciliation;

import kd.ebg.egf.common.framework.bank.info.EBBankResponse;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;

/**
 * Result of a bank's statement task handle, with the codes of BankReceiptHandleResponseEB.ResultEnum
 * (0 success, -1 failure). data is the List of ReconciliationDetail on success.
 */
public class BankReconciliationHandleResponseEB extends EBBankResponse {
    private int code;
    private String message;
    /**
     * Untyped payload, so callers must cast it to the List they expect.
     */
    private Object data;

    /**
     * The result has code BankReceiptHandleResponseEB.ResultEnum.SUCCESS and that entry's
     * localized text, read when the response is created.
     */
    public static BankReconciliationHandleResponseEB success(Object data) {
        BankReconciliationHandleResponseEB response = new BankReconciliationHandleResponseEB();
        response.setCode(BankReceiptHandleResponseEB.ResultEnum.SUCCESS.getCode());
        response.setMessage(BankReceiptHandleResponseEB.ResultEnum.SUCCESS.getDesc());
        response.setData(data);
        return response;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
