/*
 * Tells whether an account is configured as an inner account of this bank version, reading the
 * per-account type from BankBusinessConfig.
 */
package kd.ebg.receipt.banks.itbjfcl.dc.receipt.service.utils;

import kd.ebg.receipt.banks.itbjfcl.dc.BankBusinessConfig;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;

/**
 * 软通动力财务公司系统直联版工具方法。
 */
public class Helper {

    /**
     * Only static helpers, so no instances are made.
     */
    private Helper() {
    }

    /**
     * 是否内部账户：按账号配置的账户类型（BankBusinessConfig.ACC_TYPE_SELECT）为内部账户时返回true，
     * 空账号或未配置时按其他账户处理。
     */
    public static boolean isInnerAcnt(String accNo) {
        // A null or empty account number counts as "other" without a lookup.
        if (EBGStringUtils.isEmpty(accNo)) {
            return false;
        }
        // Trims the number before the lookup and matches "inner" case-insensitively.
        return BankBusinessConfig.ACC_TYPE_INNER.equalsIgnoreCase(BankBusinessConfig.getAccType(accNo.trim()));
    }
}
