package kd.ebg.receipt.banks.cbhb.dc.service.receipt;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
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
    private String receiptFilePort;

    public String getCifNo() {
        return cifNo;
    }

    public void setCifNo(String cifNo) {
        this.cifNo = cifNo;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    /**
     * A missing or non-numeric port fails with a message naming the setting.
     */
    public int getReceiptFilePort() {
        if (EBGStringUtils.isEmpty(receiptFilePort)) {
            throw new ReceiptException(ResManager.loadKDString("渤海银行前置机回单下载端口(receiptFilePort)未配置。",
                    "CbhbDcCommConfig_0", "ebg-receipt-banks-cbhb-dc"));
        }
        try {
            return Integer.parseInt(receiptFilePort.trim());
        } catch (NumberFormatException e) {
            throw new ReceiptException(String.format(ResManager.loadKDString("渤海银行前置机回单下载端口配置有误：%s。",
                    "CbhbDcCommConfig_1", "ebg-receipt-banks-cbhb-dc"), receiptFilePort));
        }
    }

    public void setReceiptFilePort(String receiptFilePort) {
        this.receiptFilePort = receiptFilePort;
    }
}
