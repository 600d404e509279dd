/*
 * Carrier for one receipt request: transaction date, account, download URL, file name, an extra
 * parameter map and a ready-made request string. It can be filled through setters or through the
 * nested Builder, whose build copies each builder field onto a new request.
 * BankFrontProxyRequestImpl.pack reads only requestStr.
 */
package kd.ebg.receipt.business.receipt.bank.frontProxy;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.Map;

import kd.ebg.egf.common.framework.bank.info.BankRequest;
import kd.sdk.annotation.SdkDeprecated;

/**
 * http请求数据总体封装对象,该对象将被传递到报文拼装时使用
 */
public class  BankReceiptRequest extends BankRequest {

    private LocalDate transDate;

    private String accNo;

    private String receiptDownloadURL;

    private String receiptFileName;

    /**
     * Starts as an empty mutable map sized for eight entries, but a request made by the Builder
     * gets the builder's map instead, which is null when paramsMap was never called.
     */
    private Map<String, Object> paramsMap = Maps.newHashMapWithExpectedSize(8);

    /**
     * Full request body; the front proxy service sends this string as it is.
     */
    private String requestStr;

    @SdkDeprecated
    public String getRequestStr() {
        return requestStr;
    }

    @SdkDeprecated
    public void setRequestStr(String requestStr) {
        this.requestStr = requestStr;
    }

    @SdkDeprecated
    public LocalDate getTransDate() {
        return transDate;
    }

    @SdkDeprecated
    public void setTransDate(LocalDate transDate) {
        this.transDate = transDate;
    }

    @SdkDeprecated
    public String getAccNo() {
        return accNo;
    }

    @SdkDeprecated
    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    @SdkDeprecated
    public Map<String, Object> getParamsMap() {
        return paramsMap;
    }

    @SdkDeprecated
    public void setParamsMap(Map<String, Object> paramsMap) {
        // Stores the caller's map reference, so later changes to that map show through this
        // request.
        this.paramsMap = paramsMap;
    }

    public String getReceiptDownloadURL() {
        return receiptDownloadURL;
    }

    public void setReceiptDownloadURL(String receiptDownloadURL) {
        this.receiptDownloadURL = receiptDownloadURL;
    }

    public String getReceiptFileName() {
        return receiptFileName;
    }

    public void setReceiptFileName(String receiptFileName) {
        this.receiptFileName = receiptFileName;
    }

    @SdkDeprecated
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder fields default to null. Each setter returns this for chaining, and build may be
     * called more than once, each call giving a new request that shares the same map reference.
     */
    public static class Builder {
        LocalDate transDate;
        String accNo;
        Map<String, Object> paramsMap;
        String requestStr;
        String receiptDownloadURL;
        String receiptFileName;


        @SdkDeprecated
        public Builder transDate(LocalDate transDate) {
            this.transDate = transDate;
            return this;
        }

        @SdkDeprecated
        public Builder accNo(String accNo) {
            this.accNo = accNo;
            return this;
        }

        @SdkDeprecated
        public Builder requestStr(String requestStr) {
            this.requestStr = requestStr;
            return this;
        }

        @SdkDeprecated
        public Builder paramsMap(Map<String, Object> paramsMap) {
            this.paramsMap = paramsMap;
            return this;
        }

        public Builder receiptDownloadURL(String receiptDownloadURL) {
            this.receiptDownloadURL = receiptDownloadURL;
            return this;
        }

        public Builder receiptFileName(String receiptFileName) {
            this.receiptFileName = receiptFileName;
            return this;
        }

        @SdkDeprecated
        public BankReceiptRequest build() {
            BankReceiptRequest request = new BankReceiptRequest();
            request.setAccNo(accNo);
            request.setParamsMap(paramsMap);
            request.setTransDate(transDate);
            request.setRequestStr(requestStr);
            request.setReceiptDownloadURL(receiptDownloadURL);
            request.setReceiptFileName(receiptFileName);
            return request;
        }
    }
}
