package kd.ebg.receipt.common.framework.receipt.bank;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

/**
 * Receipt business settings of one bank version (built with EBConfigBuilder.buildBusinessConfig
 * from the version's stored properties).
 */
@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = "bankbusiness")
public class BankBusinessProperties {

    /**
     * "FILE": the bank hands out receipt files, which are downloaded and uploaded as attachments;
     * "XML": the bank answers receipts as message content only. Files unless configured.
     */
    @EBConfigMark(name = "receipt_format", dataType = ConfigDataType.OPTON, optionValues = {"FILE", "XML"}, defaultValue = "FILE")
    private String receiptFormat;

    public String getReceiptFormat() {
        return receiptFormat;
    }
}
