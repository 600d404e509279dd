package kd.ebg.receipt.common.constant.balanceReconciliation;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

/**
 * Result of a balance reconciliation the tenant feeds back to the bank: Y the balances agree, N
 * they differ.
 */
public enum BalanceReconciliationStatusEnum {
    Y("Y", new MultiLangEnumBridge("余额相符", "BalanceReconciliationStatusEnum_0", "ebg-receipt-common")),
    N("N", new MultiLangEnumBridge("余额不符", "BalanceReconciliationStatusEnum_1", "ebg-receipt-common")),
    ;

    private String code;
    private MultiLangEnumBridge desc;

    BalanceReconciliationStatusEnum(String code, MultiLangEnumBridge desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }
}
