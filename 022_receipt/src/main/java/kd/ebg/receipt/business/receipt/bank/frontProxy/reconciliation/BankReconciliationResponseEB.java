/*
 * Carries the outcome of a bank statement query as a numeric code, a text message and an untyped
 * payload. The success factory fills all three from ResultEnum.SUCCESS, so callers only supply the
 * data.
 */
package kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation;

import kd.ebg.egf.common.framework.bank.info.EBBankResponse;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

/**
 * Result of a bank statement query. code is 0 for SUCCESS and -1 for FAIL; data holds what the
 * query returned (statement lines, a file name ...).
 */
public class BankReconciliationResponseEB extends EBBankResponse {
    private int code;
    private String message;
    private Object data;

    /**
     * The result has code 0 and the localized SUCCESS text, read at the moment the response is
     * built.
     */
    public static BankReconciliationResponseEB success(Object data) {
        BankReconciliationResponseEB response = new BankReconciliationResponseEB();
        response.setCode(ResultEnum.SUCCESS.getCode());
        response.setMessage(ResultEnum.SUCCESS.getDesc());
        response.setData(data);
        return response;
    }

    public void setCode(int code) {
        this.code = code;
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

    /**
     * Pairs each outcome code with a multi-language description.
     */
    public enum ResultEnum {
        SUCCESS(0, new MultiLangEnumBridge("成功", "BankReconciliationResponseEB_0", "ebg-receipt-business")),
        FAIL(-1, new MultiLangEnumBridge("失败", "BankReconciliationResponseEB_1", "ebg-receipt-business"));

        private int code;
        private MultiLangEnumBridge desc;

        ResultEnum(int code, MultiLangEnumBridge desc) {
            this.code = code;
            this.desc = desc;
        }

        public int getCode() {
            return code;
        }

        /**
         * Resolves the text through loadKDString on each call, so the language depends on the
         * context at call time.
         */
        public String getDesc() {
            return desc.loadKDString();
        }
    }
}
