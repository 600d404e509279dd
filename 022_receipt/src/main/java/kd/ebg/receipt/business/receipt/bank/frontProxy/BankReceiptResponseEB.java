/*
 * Response wrapper holding an integer code, a message and a data payload of any type. Static
 * factories fill it through the nested Builder: success sets code 0 with the localized success
 * text, and fail sets code -1 with the localized failure text or a caller message. ResultEnum
 * supplies the codes and loads its descriptions through MultiLangEnumBridge each time getDesc is
 * called.
 */
package kd.ebg.receipt.business.receipt.bank.frontProxy;

import kd.ebg.egf.common.framework.bank.info.EBBankResponse;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * http响应数据总体封装对象
 */
public class BankReceiptResponseEB extends EBBankResponse {
    /**
     * 返回码
     */
    private int code;

    /**
     * 返回信息
     */
    private String message;

    /**
     * 数据
     */
    private Object data;

    @SdkDeprecated
    public static BankReceiptResponseEB success() {
        // Data stays null in this variant.
        return BankReceiptResponseEB.builder()
            .code(ResultEnum.SUCCESS.getCode())
            .message(ResultEnum.SUCCESS.getDesc())
            .build();
    }

    @SdkDeprecated
    public static BankReceiptResponseEB success(Object data) {
        // Data is stored by reference; BankFrontProxyRequestImpl passes the raw reply string here.
        return BankReceiptResponseEB.builder()
            .code(ResultEnum.SUCCESS.getCode())
            .message(ResultEnum.SUCCESS.getDesc())
            .data(data)
            .build();
    }

    public static BankReceiptResponseEB fail() {
        return BankReceiptResponseEB.builder()
            .code(ResultEnum.FAIL.getCode())
            .message(ResultEnum.FAIL.getDesc())
            .build();
    }

    public static BankReceiptResponseEB fail(String message) {
        // The caller's message replaces the localized failure text, so a null message gives a null
        // message field with code -1.
        return BankReceiptResponseEB.builder()
            .code(ResultEnum.FAIL.getCode())
            .message(message)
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

    @SdkDeprecated
    public Object getData() {
        return data;
    }

    @SdkDeprecated
    public void setData(Object data) {
        this.data = data;
    }


    /**
     * 定义返回码枚举类
     */
    public enum ResultEnum {
        SUCCESS(0, new MultiLangEnumBridge("成功", "BankReceiptResponseEB_0", "ebg-receipt-business")),
        FAIL(-1, new MultiLangEnumBridge("失败", "BankReceiptResponseEB_1", "ebg-receipt-business")),
        ;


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
         * These setters change the shared enum constant, so a new code or text applies to every
         * response built from it afterwards.
         */
        public void setCode(int code) {
            this.code = code;
        }

        /**
         * Text is resolved on each call rather than stored.
         */
        public String getDesc() {
            return desc.loadKDString();
        }

        public void setDesc(MultiLangEnumBridge desc) {
            this.desc = desc;
        }
    }

    @SdkDeprecated
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * An unset code stays 0, which equals the success code, so a builder used without code()
         * reports success.
         */
        int code;

        String message;

        Object data;

        /**
         * The chaining setters are package-private, so callers outside this package can only
         * obtain a builder and call build.
         */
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


        public BankReceiptResponseEB build() {
            BankReceiptResponseEB bankReceiptResponseEB = new BankReceiptResponseEB();
            bankReceiptResponseEB.setCode(code);
            bankReceiptResponseEB.setMessage(message);
            bankReceiptResponseEB.setData(data);
            return bankReceiptResponseEB;
        }
    }
}
