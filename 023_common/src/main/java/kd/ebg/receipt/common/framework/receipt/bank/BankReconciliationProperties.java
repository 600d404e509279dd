package kd.ebg.receipt.common.framework.receipt.bank;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

/**
 * Statement (reconciliation) settings of a bank login, from its reconciliation configuration.
 * Values stay text: callers compare them with "true".
 */
@EBConfigMarkType(configType = ConfigType.RECONCILIATION, bankVersionID = "bankreconciliation")
public class BankReconciliationProperties {

    @EBConfigMark(name = "isSupportReconciliation", dataType = ConfigDataType.OPTON, optionValues = {"true", "false"}, defaultValue = "false")
    private String isSupportReconciliation;

    /**
     * "true": one statement per month, dated the first of the month; otherwise one per day.
     */
    @EBConfigMark(name = "isMonthReconciliation", dataType = ConfigDataType.OPTON, optionValues = {"true", "false"}, defaultValue = "")
    private String isMonthReconciliation;

    public String getIsSupportReconciliation() {
        return isSupportReconciliation;
    }

    public String getIsMonthReconciliation() {
        return isMonthReconciliation;
    }
}
