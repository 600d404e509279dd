package kd.ebg.receipt.common.framework.receipt.bank;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

/**
 * Front-machine address of a bank login, as entered in its base configuration.
 */
@EBConfigMarkType(configType = ConfigType.BANKLOGIN, bankVersionID = "banklogin")
public class BankLoginProperties {

    @EBConfigMark(name = "ip", defaultValue = "")
    private String ip;

    /**
     * 0 when not configured or not a number.
     */
    @EBConfigMark(name = "exchangePort", defaultValue = "")
    private int port;

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
