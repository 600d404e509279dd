package kd.ebg.receipt.banks.cbhb.dc.service.receipt;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

/**
 * Bank login settings of version CBHB_DC: customer number, operator and the front machine's
 * receipt file port.
 */
@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = "CBHB_DC")
public class CbhbDcCommConfig {

    /**
     * 客户号, sent as head/CifNo.
     */
    @EBConfigMark(name = "cifNo", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", required = true, desc = "")
    private String cifNo;

    /**
     * 用户号 (operator), sent as head/UserId.
     */
    @EBConfigMark(name = "userId", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", required = true, desc = "")
    private String userID;

    /**
     * Port of the front machine's receipt file service, next to the query port.
     */
    @EBConfigMark(name = "receiptFilePort", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", required = true, desc = "")
    private int receiptFilePort;

    public String getCifNo() {
        return cifNo;
    }

    public String getUserID() {
        return userID;
    }

    public int getReceiptFilePort() {
        return receiptFilePort;
    }
}
