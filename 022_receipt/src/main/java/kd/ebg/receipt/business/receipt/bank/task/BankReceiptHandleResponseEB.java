/*
 * Models a bank receipt handling result on top of EBBankResponse, with an integer code, a message
 * and an optional payload. The static success and fail factories take the code and localized
 * message from ResultEnum and go through Builder. Builder's code, message and data setters are
 * package-private, so code outside this package builds responses only through those factories or
 * the public setters.
 */
package kd.ebg.receipt.business.receipt.bank.task;

import kd.ebg.egf.common.framework.bank.info.EBBankResponse;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

public class BankReceiptHandleResponseEB extends EBBankResponse {
    private int code;
    private String message;
    private Object data;

    @SdkDeprecated
    public static BankReceiptHandleResponseEB success() {
        // Leaves data null, since the builder's data field is never set here.
        BankReceiptHandleResponseEB bankReceiptHandleResponseEB = BankReceiptHandleResponseEB.builder()
                .code(ResultEnum.SUCCESS.getCode())
                .message(ResultEnum.SUCCESS.getDesc())
                .build();
        return bankReceiptHandleResponseEB;
    }

    @SdkDeprecated
    public static BankReceiptHandleResponseEB success(Object data) {
        return BankReceiptHandleResponseEB.builder()
                .code(ResultEnum.SUCCESS.getCode())
                .message(ResultEnum.SUCCESS.getDesc())
                .data(data)
                .build();
    }

    /**
     * Yields code -1 with the FAIL description and a null data payload.
     */
    public static BankReceiptHandleResponseEB fail() {
        return BankReceiptHandleResponseEB.builder()
                .code(ResultEnum.FAIL.getCode())
                .message(ResultEnum.FAIL.getDesc())
                .build();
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

    /**
     * 响应的结果枚举
     */
    public enum ResultEnum {
        /**
         * SUCCESS carries code 0 and FAIL carries code -1, and these are the values the factories
         * copy into the response.
         */
        SUCCESS(0, new MultiLangEnumBridge("成功", "BankReceiptHandleResponseEB_0", "ebg-receipt-business")),
        FAIL(-1, new MultiLangEnumBridge("失败", "BankReceiptHandleResponseEB_1", "ebg-receipt-business"));

        private int code;
        private MultiLangEnumBridge desc;

        ResultEnum(int code, MultiLangEnumBridge desc) {
            this.code = code;
            this.desc = desc;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        /**
         * Resolves the text on each call, so success() and fail() take the message as it stands at
         * the moment they run.
         */
        public String getDesc() {
            return desc.loadKDString();
        }

        public void setDesc(MultiLangEnumBridge desc) {
            this.desc = desc;
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Defaults to 0 when code() is never called, which is the same value as
         * ResultEnum.SUCCESS.
         */
        int code;
        String message;
        Object data;

        Builder code(int code) {
            this.code = code;
            return this;
        }

        Builder message(String message) {
            this.message = message;
            return this;
        }

        Builder data(Object data) {
            this.data = data;
            return this;
        }

        /**
         * Copies all three fields as they stand, with no validation, so a message that was never
         * set stays null.
         */
        public BankReceiptHandleResponseEB build() {
            BankReceiptHandleResponseEB bankReceiptHandleResponseEB = new BankReceiptHandleResponseEB();
            bankReceiptHandleResponseEB.setCode(code);
            bankReceiptHandleResponseEB.setMessage(message);
            bankReceiptHandleResponseEB.setData(data);
            return bankReceiptHandleResponseEB;
        }
    }
}
