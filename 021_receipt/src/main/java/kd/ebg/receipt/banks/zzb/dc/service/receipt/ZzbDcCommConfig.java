package kd.ebg.receipt.banks.zzb.dc.service.receipt;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

/**
 * Bank login settings of version ZZB_DC.
 */
@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = "ZZB_DC")
public class ZzbDcCommConfig {

    /**
     * 通讯密码 of the front machine, sent as userPassword in every request address.
     */
    @EBConfigMark(name = "userPassword", configName = "", dataType = ConfigDataType.PASSWORD, defaultValue = "", required = true, desc = "")
    private String cipher;

    public String getCipher() {
        return cipher;
    }
}
