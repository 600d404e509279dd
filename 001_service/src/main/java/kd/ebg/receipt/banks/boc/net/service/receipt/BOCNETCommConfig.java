package kd.ebg.receipt.banks.boc.net.service.receipt;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

/**
 * BOC-NET通用配置参数: the bank login's B2E settings, sent in every message head (termid, custid,
 * cusopr), used by the login (password) and by the statement queries (conagrNo, custType,
 * isDownloadOverdueReconciliation). Values come from the bank login's parameters.
 */
@EBConfigMarkType(configType = ConfigType.BANKLOGIN, bankVersionID = "BOC_NET")
public class BOCNETCommConfig {

    /**
     * 终端号, head/termid.
     */
    @EBConfigMark(name = "termid", dataType = ConfigDataType.TEXT, required = true)
    private String termid;

    /**
     * 客户编号, head/custid.
     */
    @EBConfigMark(name = "custid", dataType = ConfigDataType.TEXT, required = true)
    private String custid;

    /**
     * 操作用户, head/cusopr.
     */
    @EBConfigMark(name = "cusopr", dataType = ConfigDataType.TEXT, required = true)
    private String cusopr;

    /**
     * 操作用户的登录密码, sent by the login (b2e0001).
     */
    @EBConfigMark(name = "oprpwd", dataType = ConfigDataType.PASSWORD, required = true)
    private String oprpwd;

    /**
     * Message charset, the bank login's charset.
     */
    @EBConfigMark(name = "charset", dataType = ConfigDataType.TEXT, defaultValue = "UTF-8")
    private String charset;

    /**
     * 对账协议号, b2e0358 conagrno.
     */
    @EBConfigMark(name = "conagrNo", dataType = ConfigDataType.TEXT)
    private String conagrNo;

    /**
     * "false": only overdue statements (overdueflag 1) are asked for and kept; any other value
     * keeps all.
     */
    @EBConfigMark(name = "isDownloadOverdueReconciliation", dataType = ConfigDataType.OPTON,
            optionValues = {"true", "false"}, defaultValue = "true")
    private String isDownloadOverdueReconciliation;

    /**
     * 法人中银NET客户类型, sent only when set.
     */
    @EBConfigMark(name = "custType", dataType = ConfigDataType.TEXT)
    private String custType;

    public String getTermid() {
        return termid;
    }

    public String getCustid() {
        return custid;
    }

    public String getCusopr() {
        return cusopr;
    }

    public String getOprpwd() {
        return oprpwd;
    }

    public String getCharset() {
        return charset;
    }

    public String getConagrNo() {
        return conagrNo;
    }

    public String getIsDownloadOverdueReconciliation() {
        return isDownloadOverdueReconciliation;
    }

    public String getCustType() {
        return custType;
    }
}
