package kd.ebg.receipt.common.framework.receipt.bank;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

/**
 * Tenant-wide receipt settings (EBConfigBuilder.buildConfig(ReceiptSystemProperties.class)): the
 * stored receipt parameters (aqap_object_properties object_id "common_business", object_name
 * "receipt"), each under the key named here, with the defaults below when not stored.
 * <p>
 * The upload URLs are joined as handleUrl(cosmicApiUrl) + path, and handleUrl adds "/ierp" to a
 * bare host address.
 */
@EBConfigMarkType(configType = ConfigType.SYSTEM, bankVersionID = "receipt")
public class ReceiptSystemProperties {

    /**
     * Attachment upload way shown to the tenant.
     */
    @EBConfigMark(name = "useFileUpload")
    private String useFileUpload;

    /**
     * "true": upload through the platform's FileService; otherwise over HTTP with app and access
     * tokens.
     */
    @EBConfigMark(name = "isUseOpenApi", dataType = ConfigDataType.OPTON, optionValues = {"true", "false"}, defaultValue = "false")
    private String isUseOpenApi;

    @EBConfigMark(name = "cosmicApiUrl")
    private String cosmicApiUrl;

    @EBConfigMark(name = "appTokenUrlCangqiong", defaultValue = "/api/getAppToken.do")
    private String appTokenUrlCangqiong;

    @EBConfigMark(name = "accessTokenUrlCangqiong", defaultValue = "/api/login.do")
    private String accessTokenUrlCangqiong;

    @EBConfigMark(name = "attachUrlCangqiong", defaultValue = "/attachment/uploadFile.do")
    private String attachUrlCangqiong;

    @EBConfigMark(name = "userCangqiong")
    private String userCangqiong;

    @EBConfigMark(name = "appIdCangqiong")
    private String appIdCangqiong;

    @EBConfigMark(name = "appSecuretCangqiong", defaultValue = "")
    private String appSecuretCangqiong;

    /**
     * Platform account id sent with the token requests. Unset, it is built as empty text and sent
     * so; the upload tasks take the request context's account only for a null value.
     */
    @EBConfigMark(name = "cosmic_account_id")
    private String cosmic_account_id;

    /**
     * "true": receipt tasks may be created for dates after today.
     */
    @EBConfigMark(name = "search_from_future_date", dataType = ConfigDataType.OPTON, optionValues = {"true", "false"}, defaultValue = "false")
    private String search_from_future_date;

    /**
     * Days a failed task is downloaded again automatically; 0 switches that off.
     */
    @EBConfigMark(name = "retryingDay", defaultValue = "3")
    private int retryingDay;

    /**
     * Checks of the receipt count against the transaction count before a task is finished; 0
     * switches the check off.
     */
    @EBConfigMark(name = "retryingNum", defaultValue = "3")
    private int retryingNum;

    /**
     * Hours after which a task still downloading is taken as done.
     */
    @EBConfigMark(name = "retryHour", defaultValue = "6")
    private String retryHourTimeKey;

    /**
     * Days for which tasks are created ahead in one run (1: only the day itself).
     */
    @EBConfigMark(name = "createTaskPeriod", defaultValue = "1")
    private int createTaskPeriod;

    /**
     * Days back for which finished tasks are still uploaded.
     */
    @EBConfigMark(name = "uploadPeriod", defaultValue = "7")
    private int uploadPeriod;

    public String getUseFileUpload() {
        return useFileUpload;
    }

    public String getIsUseOpenApi() {
        return isUseOpenApi;
    }

    public String getCosmicApiUrl() {
        return cosmicApiUrl;
    }

    public String getAppTokenUrlCangqiong() {
        return appTokenUrlCangqiong;
    }

    public String getAccessTokenUrlCangqiong() {
        return accessTokenUrlCangqiong;
    }

    public String getAttachUrlCangqiong() {
        return attachUrlCangqiong;
    }

    public String getUserCangqiong() {
        return userCangqiong;
    }

    public String getAppIdCangqiong() {
        return appIdCangqiong;
    }

    public String getAppSecuretCangqiong() {
        return appSecuretCangqiong;
    }

    public String getCosmic_account_id() {
        return cosmic_account_id;
    }

    public String getSearch_from_future_date() {
        return search_from_future_date;
    }

    public int getRetryingDay() {
        return retryingDay;
    }

    public int getRetryingNum() {
        return retryingNum;
    }

    public String getRetryHourTimeKey() {
        return retryHourTimeKey;
    }

    public int getCreateTaskPeriod() {
        return createTaskPeriod;
    }

    public int getUploadPeriod() {
        return uploadPeriod;
    }
}
