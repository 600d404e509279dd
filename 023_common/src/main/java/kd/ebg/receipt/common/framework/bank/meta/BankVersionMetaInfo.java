/*
 * Carries one bank version's names, key names, concurrency count and three reconciliation and
 * detail flags as final fields, which a Builder fills step by step and build() copies in one go.
 * Each builder setter returns the same builder so calls chain, and nothing is checked, so values
 * never set stay null, 0 or false. The class offers only getters, so a built instance's fields
 * cannot be reassigned.
 */
package kd.ebg.receipt.common.framework.bank.meta;

import java.util.List;

/**
 * Immutable description of one bank version, built with {@link #builder()}.
 */
public class BankVersionMetaInfo {

    private final String bankShortName;
    private final String bankName;
    private final String bankVersionID;
    private final String bankVersionName;
    private final String description;
    private final List<String> keyNames;
    /**
     * Stays 0 when the builder's concurrentCount is never called, because the builder's int field
     * is never initialised.
     */
    private final int concurrentCount;
    private final boolean isSupportReconciliation;
    private final boolean isReconciliationOfAccNo;
    private final boolean isBreakRemoveTodayDetail;

    /**
     * Private, so instances come only from Builder.build(). It reads each builder field once, so
     * later calls on the builder do not change this instance.
     */
    private BankVersionMetaInfo(Builder builder) {
        this.bankShortName = builder.bankShortName;
        this.bankName = builder.bankName;
        this.bankVersionID = builder.bankVersionID;
        this.bankVersionName = builder.bankVersionName;
        this.description = builder.description;
        this.keyNames = builder.keyNames;
        this.concurrentCount = builder.concurrentCount;
        this.isSupportReconciliation = builder.isSupportReconciliation;
        this.isReconciliationOfAccNo = builder.isReconciliationOfAccNo;
        this.isBreakRemoveTodayDetail = builder.isBreakRemoveTodayDetail;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getBankShortName() {
        return bankShortName;
    }

    public String getBankName() {
        return bankName;
    }

    public String getBankVersionID() {
        return bankVersionID;
    }

    public String getBankVersionName() {
        return bankVersionName;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getKeyNames() {
        return keyNames;
    }

    public int getConcurrentCount() {
        return concurrentCount;
    }

    public boolean isSupportReconciliation() {
        return isSupportReconciliation;
    }

    public boolean isReconciliationOfAccNo() {
        return isReconciliationOfAccNo;
    }

    public boolean isBreakRemoveTodayDetail() {
        return isBreakRemoveTodayDetail;
    }

    /**
     * Prints only the short name, version id, bank name and version name. Description, key names,
     * count and flags are left out, and null values print as the text null.
     */
    @Override
    public String toString() {
        return "BankVersionMetaInfo{bankShortName=" + bankShortName + ", bankVersionID=" + bankVersionID
                + ", bankName=" + bankName + ", bankVersionName=" + bankVersionName + "}";
    }

    /**
     * Mutable and not synchronised. One builder can serve several build() calls, each making a new
     * instance from the values it holds at that moment. For example, building, then calling
     * bankVersionID with a new value and building again gives two instances that differ only in
     * their id.
     */
    public static class Builder {
        private String bankShortName;
        private String bankName;
        private String bankVersionID;
        private String bankVersionName;
        private String description;
        private List<String> keyNames;
        private int concurrentCount;
        private boolean isSupportReconciliation;
        private boolean isReconciliationOfAccNo;
        private boolean isBreakRemoveTodayDetail;

        public Builder bankShortName(String bankShortName) {
            this.bankShortName = bankShortName;
            return this;
        }

        public Builder bankName(String bankName) {
            this.bankName = bankName;
            return this;
        }

        public Builder bankVersionID(String bankVersionID) {
            this.bankVersionID = bankVersionID;
            return this;
        }

        public Builder bankVersionName(String bankVersionName) {
            this.bankVersionName = bankVersionName;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder keyNames(List<String> keyNames) {
            this.keyNames = keyNames;
            return this;
        }

        public Builder concurrentCount(int concurrentCount) {
            this.concurrentCount = concurrentCount;
            return this;
        }

        public Builder isSupportReconciliation(boolean isSupportReconciliation) {
            this.isSupportReconciliation = isSupportReconciliation;
            return this;
        }

        public Builder isReconciliationOfAccNo(boolean isReconciliationOfAccNo) {
            this.isReconciliationOfAccNo = isReconciliationOfAccNo;
            return this;
        }

        public Builder isBreakRemoveTodayDetail(boolean isBreakRemoveTodayDetail) {
            this.isBreakRemoveTodayDetail = isBreakRemoveTodayDetail;
            return this;
        }

        /**
         * No field is required: builder().build() gives an instance with every string and the list
         * null, count 0 and all flags false.
         */
        public BankVersionMetaInfo build() {
            return new BankVersionMetaInfo(this);
        }
    }
}
