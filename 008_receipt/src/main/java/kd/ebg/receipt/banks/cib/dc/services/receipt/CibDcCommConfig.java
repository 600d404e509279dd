/*
 * Binds the three CIB_DC sign-on settings that CibDcMetaDataImpl declares, by the names in each
 * @EBConfigMark, for one bank login. CibDcPacker.buildHeadMessage gets an instance through
 * EBConfigBuilder and copies the values into SONRQ. The class has getters only and no setters.
 */
package kd.ebg.receipt.banks.cib.dc.services.receipt;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

/**
 * Bank login settings of version CIB_DC: the sign-on (SONRQ CID, USERID, USERPASS) of the receipt
 * messages.
 */
@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = "CIB_DC")
public class CibDcCommConfig {

    /**
     * 企业客户号, sent as SONRQ/CID.
     */
    @EBConfigMark(name = "receiptFetchListClientId", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", required = true, desc = "")
    private String receiptFetchListClientId;

    /**
     * 登录用户名, sent as SONRQ/USERID.
     */
    @EBConfigMark(name = "receiptFetchListUserId", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", required = true, desc = "")
    private String receiptFetchListUserId;

    /**
     * 登录密码, sent as SONRQ/USERPASS.
     */
    @EBConfigMark(name = "receiptFetchListPwd", configName = "", dataType = ConfigDataType.PASSWORD, defaultValue = "", required = true, desc = "")
    private String receiptFetchListPwd;

    /**
     * Read for SONRQ/CID. The two getters below feed USERID and USERPASS.
     */
    public String getReceiptFetchListClientId() {
        return receiptFetchListClientId;
    }

    public String getReceiptFetchListUserId() {
        return receiptFetchListUserId;
    }

    public String getReceiptFetchListPwd() {
        return receiptFetchListPwd;
    }
}
