package kd.ebg.receipt.banks.citicb.dc.service.receipt;

import java.util.Locale;

import kd.ebg.receipt.banks.citicb.dc.constants.CiticbDcConstants;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

/**
 * Bank login settings of version CITIC_DC used by the receipt list query and the receipt download:
 * the receipt file type and the user and client sent in every receipt request.
 */
@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = CiticbDcConstants.VERSION_ID)
public class CITICBDCCommConfig {

    /**
     * 回单文件类型：PDF（默认）或 OFD.
     */
    @EBConfigMark(name = "receipt_file_type", configName = "", dataType = ConfigDataType.OPTON,
            optionValues = {CiticbDcConstants.PDF, CiticbDcConstants.OFD}, defaultValue = CiticbDcConstants.PDF, required = true, desc = "")
    private String receiptFileType;

    /**
     * 回单业务的登录用户名, sent as userName.
     */
    @EBConfigMark(name = "receipt_user_id", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", required = true, desc = "")
    private String receipFitchList_userId;

    /**
     * 回单业务的客户号, sent as bankId.
     */
    @EBConfigMark(name = "receipt_client_id", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", required = true, desc = "")
    private String receipFitchList_clientId;

    /**
     * PDF or OFD in upper case; anything not naming OFD is PDF.
     */
    public String getReceiptFileType() {
        if (EBGStringUtils.isNotEmpty(receiptFileType)
                && CiticbDcConstants.OFD.equals(receiptFileType.trim().toUpperCase(Locale.ENGLISH))) {
            return CiticbDcConstants.OFD;
        }
        return CiticbDcConstants.PDF;
    }

    public String getReceipFitchList_userId() {
        return receipFitchList_userId;
    }

    public String getReceipFitchList_clientId() {
        return receipFitchList_clientId;
    }
}
