package kd.ebg.receipt.banks.ccb.ccip.service.receipt;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

/**
 * Bank login settings of version CCB_CCIP: receipt delivery mode, the customer number and the
 * operator sent in the head of every bank message.
 */
@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = "CCB_CCIP")
public class CCBCCIPCommConfig {

    /**
     * "true": the bank pushes one zip per day (yyyyMMdd.zip) onto the SFTP server (push mode);
     * anything else: receipts are pulled through the receipt index messages (pull mode).
     */
    @EBConfigMark(name = "ccip_push_mode", dataType = ConfigDataType.OPTON, optionValues = {"true", "false"}, defaultValue = "false", desc = "")
    private String ccipPushMode;

    /**
     * 客户号, sent as CUST_ID (and CST_ID of the new file interface).
     */
    @EBConfigMark(name = "cstId", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", required = true, desc = "")
    private String cstid;

    /**
     * 操作员号, sent as USER_ID.
     */
    @EBConfigMark(name = "userId", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", required = true, desc = "")
    private String userId;

    /**
     * 操作员密码, sent as PASSWORD.
     */
    @EBConfigMark(name = "userPwd", configName = "", dataType = ConfigDataType.PASSWORD, defaultValue = "", required = true, desc = "")
    private String userPwd;

    /**
     * Never null: an unset mode reads as "false".
     */
    public String getCcipPushMode() {
        return ccipPushMode == null ? "false" : ccipPushMode.trim();
    }

    public String getCstid() {
        return cstid;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserPwd() {
        return userPwd;
    }
}
