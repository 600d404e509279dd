/*
 * Holds the bank-business settings for the GZRCB_DC version. The fetch-list handler reads them
 * through EBConfigBuilder for the current bank login. There are two text fields, a required user
 * number and an optional TEST_TRANSDATE, both exposed through plain getters and setters.
 */
package kd.ebg.receipt.banks.gzrcb.dc.service.receipt;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = "GZRCB_DC")
public class GzrcbDcCommConfig {

    /**
     * Stored in configuration as "userNo", with an empty default. The fetch-list handler sends it
     * as "userId" in every receipt query.
     */
    @EBConfigMark(name = "userNo", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", required = true, desc = "")
    public String USERID;


    /**
     * Optional; passed as TEST_TRANSDATE with every receipt query, where a set value replaces the
     * requested date.
     */
    @EBConfigMark(name = "TEST_TRANSDATE", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", required = false, desc = "")
    public String TEST_TRANSDATE;

    public String getTEST_TRANSDATE() {
        return TEST_TRANSDATE;
    }

    public void setTEST_TRANSDATE(String TEST_TRANSDATE) {
        this.TEST_TRANSDATE = TEST_TRANSDATE;
    }

    public String getUSERID() {
        return USERID;
    }

    public void setUSERID(String USERID) {
        this.USERID = USERID;
    }
}
