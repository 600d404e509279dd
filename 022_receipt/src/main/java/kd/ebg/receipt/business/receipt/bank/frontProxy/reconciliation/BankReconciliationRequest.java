/*
 * Holds the input of a bank statement query: an account, a statement date and a map of extra named
 * parameters. Callers either use the setters directly or build the request through Builder, whose
 * build() copies the three values onto a new request.
 */
package kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.Map;

import kd.ebg.egf.common.framework.bank.info.BankRequest;

/**
 * Request of a bank statement query (IBankReconciliation): account, statement date and free
 * parameters (e.g. "reconciliationNo").
 */
public class BankReconciliationRequest extends BankRequest {
    private String accNo;
    private LocalDate transDate;
    /**
     * Starts as an empty map, so a request whose params were never replaced can take puts without
     * a null check.
     */
    private Map<String, Object> paramsMap = Maps.newHashMapWithExpectedSize(4);

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public LocalDate getTransDate() {
        return transDate;
    }

    public void setTransDate(LocalDate transDate) {
        this.transDate = transDate;
    }

    public Map<String, Object> getParamsMap() {
        return paramsMap;
    }

    public void setParamsMap(Map<String, Object> paramsMap) {
        this.paramsMap = paramsMap;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String accNo;
        private LocalDate transDate;
        private Map<String, Object> paramsMap;

        public Builder accNo(String accNo) {
            this.accNo = accNo;
            return this;
        }

        public Builder transDate(LocalDate transDate) {
            this.transDate = transDate;
            return this;
        }

        /**
         * The map is kept by reference, so later changes to it are seen by every request built
         * from this builder.
         */
        public Builder paramsMap(Map<String, Object> paramsMap) {
            this.paramsMap = paramsMap;
            return this;
        }

        public BankReconciliationRequest build() {
            BankReconciliationRequest request = new BankReconciliationRequest();
            request.setAccNo(accNo);
            request.setTransDate(transDate);
            // When no map was given, the request keeps its own empty default, so a built request
            // never has a null paramsMap.
            if (paramsMap != null) {
                request.setParamsMap(paramsMap);
            }
            return request;
        }
    }
}
