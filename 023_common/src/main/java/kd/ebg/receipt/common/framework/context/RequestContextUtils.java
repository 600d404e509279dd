/*
 * Static helpers that read settings for the receipt job bound to the current EBContext. Bank
 * parameters come straight from the context's IParameter. Values loaded from system properties,
 * business properties or the EBConfig and global config repositories are cached as strings in the
 * context's running parameters, so later calls in the same context skip the lookup. The running
 * parameters also collect zip names and a file count during a download, which
 * setZipNameAndFileNumInTask copies onto a DownloadListTask. Tenant-scoped lookups take the tenant
 * id from RequestContext, not from EBContext.
 */
package kd.ebg.receipt.common.framework.context;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.ConfigurationUtil;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.conf.IParameter;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.framework.frame.BankVersion;
import kd.ebg.receipt.common.framework.receipt.bank.BankBusinessProperties;
import kd.ebg.receipt.common.framework.receipt.bank.BankReconciliationProperties;
import kd.ebg.receipt.common.framework.receipt.bank.ReceiptSystemProperties;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.model.receipt.EBConfig;
import kd.ebg.receipt.common.model.receipt.GlobalObjectParamConfig;
import kd.ebg.receipt.common.model.repository.receipt.EBConfigRepository;
import kd.ebg.receipt.common.model.repository.receipt.GlobalConfigRepository;
import kd.ebg.receipt.common.utils.PropertiesConstantsUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.sdk.annotation.SdkDeprecated;

public class RequestContextUtils {
    /**
     * These match the literal config ids queried in getDownloadIntervalConfig and
     * isSupportBatchDownloadByBankLogin.
     */
    public static final String DOWNLOAD_INTERVAL = "download_interval";
    public static final String IS_SUPPORT_BATCH_DOWNLOAD = "is_support_batch_download";

    /**
     * Fails fast with a service exception when no EBContext is bound, so methods built on it never
     * see a null context.
     */
    public static EBContext getRequestContext() {
        EBContext context = EBContext.getContext();
        if (Objects.isNull(context)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("程序错误 context (in RequestContextUtils)。",
                    "RequestContextUtils_0", "ebg-receipt-common", new Object[0]));
        }
        return context;
    }

    /**
     * Adds the same guard for a context whose parameter object is missing.
     */
    public static IParameter getParameter() {
        IParameter parameter = getRequestContext().getParameter();
        if (null != parameter) {
            return parameter;
        }
        throw EBExceiptionUtil.serviceException(ResManager.loadKDString("程序错误，Parameter不存在(in RequestContextUtils)。",
                "RequestContextUtils_1", "ebg-receipt-common", new Object[0]));
    }

    /**
     * Goes through getParameter, so a missing context or parameter throws instead of returning
     * null.
     */
    public static String getBankParameterValue(String bankConfigId) {
        IParameter parameter = getParameter();
        return parameter.getBankParameter(bankConfigId);
    }

    public static String getCharset() {
        return getBankParameterValue("charset");
    }

    public static String getCustomId() {
        return getRequestContext().getCustomID();
    }

    public static String getExchangeProtocol() {
        return getBankParameterValue("exchangeProtocol");
    }

    /**
     * A null port raises a "not present" service exception, and a non-numeric one such as "80a"
     * raises one that names the value and wraps the NumberFormatException. Unlike packProtocolKey
     * in the connection factory, there is no default port here.
     */
    public static int getExchangePort() {
        String exchangePortStr = getBankParameterValue("exchangePort");
        if (null != exchangePortStr) {
            try {
                return Integer.parseInt(exchangePortStr);
            } catch (NumberFormatException e) {
                throw EBExceiptionUtil.serviceException(String.format(
                        ResManager.loadKDString("参数非法，设置的交易端口是%s。", "RequestContextUtils_4", "ebg-receipt-common",
                                new Object[0]),
                        exchangePortStr), e);
            }
        }
        throw EBExceiptionUtil.serviceException(ResManager.loadKDString("程序错误，Parameter中exchangePort不存在。",
                "RequestContextUtils_3", "ebg-receipt-common", new Object[0]));
    }


    @SdkDeprecated
    public static void setRunningParam(String key, String value) {
        EBContext context = EBContext.getContext();
        if (context == null) {
            return;
        }
        Map<String, String> runningParams = context.getRunningParams();
        if (Objects.isNull(runningParams)) {
            runningParams = Maps.newHashMapWithExpectedSize(8);
            context.setRunningParams(runningParams);
        }
        runningParams.put(key, value);
    }

    /**
     * Returns null for a missing context, a missing map or an absent key; callers treat an empty
     * result as not cached and reload.
     */
    public static String getRunningParam(String key) {
        EBContext context = EBContext.getContext();
        if (context == null) {
            return null;
        }
        Map<String, String> runningParams = context.getRunningParams();
        if (Objects.isNull(runningParams)) {
            return null;
        }
        return runningParams.get(key);
    }

    public static boolean receiptFormatIsFile() {
        // Uses the context's bank version; the answer is true when the receipt format is FILE.
        String bankVersion = EBContext.getContext().getBankVersionID();
        return isOnlySupportXml(bankVersion);
    }

    /**
     * Example: with retryingDay 0 in ReceiptSystemProperties, "0" is cached, and this call and
     * later ones return false; any other number, say 7, returns true.
     */
    public static boolean isReceiptAutoRetryDownload() {
        String param = getRunningParam("retryingDay");
        if (EBGStringUtils.isNotEmpty(param)) {
            if (Integer.parseInt(param) == 0) {
                return false;
            }
            return true;
        }
        ReceiptSystemProperties receiptSystemProperties = EBConfigBuilder.getInstance().buildConfig(ReceiptSystemProperties.class);
        int retryingDay = receiptSystemProperties.getRetryingDay();
        setRunningParam("retryingDay", Integer.toString(retryingDay));
        if (retryingDay == 0) {
            return false;
        }
        return true;
    }


    /**
     * Same pattern as isReceiptAutoRetryDownload, but for retryingNum under its own cache key; the
     * local named retryingDay holds the retry count.
     */
    public static boolean isCheckReceiptNum() {
        String param = getRunningParam("retryingNum");
        if (EBGStringUtils.isNotEmpty(param)) {
            if (Integer.parseInt(param) == 0) {
                return false;
            }
            return true;
        }
        ReceiptSystemProperties receiptSystemProperties = EBConfigBuilder.getInstance().buildConfig(ReceiptSystemProperties.class);
        int retryingDay = receiptSystemProperties.getRetryingNum();
        setRunningParam("retryingNum", Integer.toString(retryingDay));
        if (retryingDay == 0) {
            return false;
        }
        return true;
    }

    public static boolean receiptFormatIsFile(String bankVersion) {
        return isOnlySupportXml(bankVersion);
    }

    /**
     * GXNX_CMP gets false before the cache is read, and bankVersion must not be null. The cache
     * key RECEIPT_FORMAT does not include the bank version, so within one context the first
     * version's format is reused for every other version. A null format is stored but fails the
     * isNotEmpty check, so it is looked up again next time.
     */
    public static boolean isOnlySupportXml(String bankVersion) {
        if (bankVersion.equals("GXNX_CMP")) {
            return false;
        }
        String param = getRunningParam("RECEIPT_FORMAT");
        if (EBGStringUtils.isNotEmpty(param)) {
            return Objects.equals(param, "FILE");
        }
        BankBusinessProperties bankBusinessProperties = EBConfigBuilder.getInstance().buildBusinessConfig(BankBusinessProperties.class, bankVersion);
        String value = bankBusinessProperties.getReceiptFormat();
        setRunningParam("RECEIPT_FORMAT", value);
        if (Objects.equals(value, "FILE")) {
            return true;
        }
        return false;
    }

    public static boolean isSupportReconciliation(String bankLoginId) {
        // The bank version is the text before the first hyphen, for example "ABC-01" gives ABC. It
        // is written into the context as a side effect before the reconciliation properties for
        // the full login id are built. Empty ids and ids without a hyphen return false and leave
        // the context unchanged.
        if (EBGStringUtils.isNotEmpty(bankLoginId) && bankLoginId.indexOf("-") != -1) {
            String bankVersion = bankLoginId.substring(0, bankLoginId.indexOf("-"));
            EBContext.getContext().setBankVersionID(bankVersion);
            BankReconciliationProperties bankBusinessProperties = EBConfigBuilder.getInstance().buildConfig(BankReconciliationProperties.class,bankLoginId);
            String value = bankBusinessProperties.getIsSupportReconciliation();
            // Only the exact string "true" counts; "TRUE" or null gives false.
            if (Objects.equals(value, "true")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Defaults to true: only the exact value "false" turns month reconciliation off, so a missing
     * parameter means true.
     */
    public static boolean isMonthReconciliation() {
        String value = getBankParameterValue("isMonthReconciliation");
        if (Objects.equals(value, "false")) {
            return false;
        }
        return true;
    }

    public static boolean isAccNoOfReconciliationByBank() {
        String bankVersionId = EBContext.getContext().getBankVersionID();
        return isAccNoOfReconciliationByBank(bankVersionId);
    }

    /**
     * An unknown bank version id gives false.
     */
    public static boolean isAccNoOfReconciliationByBank(String bankVersionId) {
        BankVersion bankVersion = BankBundleManager.getInstance().getBankVersionInfo(bankVersionId);
        if (bankVersion == null) {
            return false;
        }
        return bankVersion.isReconciliationOfAccNo();
    }

    public static boolean isSupportReconciliationOfBankVersion(String bankVersionId) {
        BankVersion bankVersion = BankBundleManager.getInstance().getBankVersionInfo(bankVersionId);
        if (bankVersion == null) {
            return false;
        }
        return bankVersion.isSupportReconciliation();
    }

    /**
     * The first account's bank version decides for the whole list. When that version does not
     * reconcile by account number, the list is cut in place to its first entry and that entry's
     * account number is blanked, so three accounts become one; the list must therefore be
     * modifiable.
     */
    public static void handBankAcntListByBankVersion(List<BankAcnt> bankAcntList) {
        if (bankAcntList == null || bankAcntList.isEmpty()) {
            return;
        }
        BankAcnt bankAcnt = bankAcntList.get(0);
        String bankVersionId = bankAcnt.getBankVersionId();
        if (!isAccNoOfReconciliationByBank(bankVersionId)) {
            bankAcnt.setAccNo("");
            bankAcntList.subList(1, bankAcntList.size()).clear();
        }
    }


    /**
     * Returns 0 when no config row exists, when its value is empty, or when anything fails,
     * including a non-numeric value such as "5m"; a value of "30" gives 30. Unlike most lookups
     * here, the result is not cached.
     */
    public static int getDownloadIntervalConfig(String bankVersionId, String bankLoginId) {
        String customNo = "";
        String intervalValue = "";
        customNo = RequestContext.get().getTenantId();
        try {
            EBConfigRepository ebConfigRepository = SpringContextUtil.getBean(EBConfigRepository.class);
            EBConfig receiptConfigs = ebConfigRepository.findOneByBankAndLoginAndCustomAndConfigId(bankVersionId, bankLoginId, customNo, "download_interval");
            if (receiptConfigs == null) {
                return 0;
            }
            intervalValue = receiptConfigs.getFieldValue();
            if (EBGStringUtils.isEmpty(intervalValue)) {
                return 0;
            }
            return Integer.parseInt(intervalValue);
        } catch (Exception errot) {
            return 0;
        }
    }

    /**
     * A cached value wins. Otherwise receipt.retryHour overrides the hour from
     * ReceiptSystemProperties, and 6 replaces any value that fails to parse. Example: properties
     * give "4" and receipt.retryHour is "0", so the below-one check sets 6, not 4; with
     * receipt.retryHour empty the result is 4. The properties value itself is not checked against
     * 1.
     */
    public static int getRetryHour() {
        int retryHour = 6;
        int retryHourDefault = 6;
        String retryHourTimeKey = getRunningParam("retry_hour");
        if (EBGStringUtils.isNotEmpty(retryHourTimeKey)) {
            return Integer.parseInt(retryHourTimeKey);
        }
        ReceiptSystemProperties systemProperties = EBConfigBuilder.getInstance().buildConfig(ReceiptSystemProperties.class);
        String value = systemProperties.getRetryHourTimeKey();
        try {
            retryHour = Integer.parseInt(value);
        } catch (Exception error) {
            retryHour = retryHourDefault;
        }
        String retryHourStr = ConfigurationUtil.getString("receipt.retryHour");
        try {
            if (!EBGStringUtils.isEmpty(retryHourStr)) {
                retryHour = Integer.parseInt(retryHourStr);
                if (retryHour < 1) {
                    retryHour = retryHourDefault;
                }
            }
        } catch (Exception error) {
            retryHour = retryHourDefault;
        }
        // The chosen hour is cached, so later calls in this context skip both sources.
        setRunningParam("retry_hour", Integer.toString(retryHour));
        return retryHour;
    }

    /**
     * Reads the first retryingTaskNum entry whose object name is receipt and adds one, so a stored
     * "2" yields 3. An unparseable value or no receipt entry leaves the default of 3, and the
     * result is cached as text.
     */
    public static int getRetryReceiptTaskNum() {
        int retryReceiptTaskNum = 3;
        String retryNumStr = getRunningParam("retryingTaskNum");
        if (EBGStringUtils.isNotEmpty(retryNumStr)) {
            return Integer.parseInt(retryNumStr);
        }
        GlobalConfigRepository globalConfigRepository = SpringContextUtil.getBean(GlobalConfigRepository.class);
        List<GlobalObjectParamConfig> globalObjectParamConfigs = globalConfigRepository.findBusinessConfigByCustomIDAndId(RequestContext.get().getTenantId(), "retryingTaskNum");
        globalObjectParamConfigs = globalObjectParamConfigs.stream().filter(o -> o.getObjectName().equals("receipt")).collect(Collectors.toList());
        if (!globalObjectParamConfigs.isEmpty()) {
            GlobalObjectParamConfig globalObjectParamConfig = globalObjectParamConfigs.get(0);
            if (globalConfigRepository != null) {
                try {
                    retryReceiptTaskNum = Integer.parseInt(globalObjectParamConfig.getAttrValue()) + 1;
                } catch (Throwable e) {
                    retryReceiptTaskNum = 3;
                }
            }
        }
        setRunningParam("retryingTaskNum", Integer.toString(retryReceiptTaskNum));
        return retryReceiptTaskNum;
    }

    /**
     * Appends to the comma-separated list built up in this context, for example a.zip then b.zip
     * gives "a.zip,b.zip"; duplicates are kept.
     */
    public static void setZipName(String zipName) {
        String zipNameStr = getRunningParam("zipName");
        if (EBGStringUtils.isNotEmpty(zipNameStr)) {
            zipNameStr = String.format("%s,%s", zipNameStr, zipName);
            setRunningParam("zipName", zipNameStr);
        } else {
            setRunningParam("zipName", zipName);
        }
    }


    /**
     * Only the first count set in a context is kept; later calls are ignored.
     */
    public static void setFileNum(int fileNum) {
        String fileNumStr = getRunningParam("fileNum");
        if (EBGStringUtils.isEmpty(fileNumStr)) {
            setRunningParam("fileNum", Integer.toString(fileNum));
        }
    }

    /**
     * Zip names are copied first so the file count check can see them. The count is applied only
     * when the task ends up with zip names, whether they come from this context or were already on
     * the task.
     */
    public static void setZipNameAndFileNumInTask(DownloadListTask task) {
        String zipNameStr = getRunningParam("zipName");
        if (EBGStringUtils.isNotEmpty(zipNameStr)) {
            task.setZipNames(zipNameStr);
        }
        String fileNumStr = getRunningParam("fileNum");
        if (EBGStringUtils.isNotEmpty(fileNumStr)
                && EBGStringUtils.isNotEmpty(task.getZipNames())) {
            task.setFileNum(Integer.parseInt(fileNumStr));
        }
    }

    /**
     * True only for a stored value of exactly "true"; a missing row, an empty value or any
     * exception gives false, and nothing is cached.
     */
    public static boolean isSupportTodayByBankLogin(String bankVersionId, String bankLoginId) {
        String customNo = "";
        customNo = RequestContext.get().getTenantId();
        try {
            EBConfigRepository ebConfigRepository = SpringContextUtil.getBean(EBConfigRepository.class);
            EBConfig receiptConfigs = ebConfigRepository.findOneByBankAndLoginAndCustomAndConfigId(bankVersionId, bankLoginId, customNo, "is_support_today_receipt");
            if (receiptConfigs == null) {
                return false;
            }
            String fieldValue = receiptConfigs.getFieldValue();
            if (EBGStringUtils.isEmpty(fieldValue)) {
                return false;
            }
            return Objects.equals("true", fieldValue);
        } catch (Exception errot) {
            return false;
        }
    }

    /**
     * Cached per login under "<bankLoginId>_is_support_batch_download", so different logins in one
     * context do not share an answer. A missing row, an empty value or an exception caches
     * "false", so while the context holds running parameters the repository is asked at most once
     * per login.
     */
    public static boolean isSupportBatchDownloadByBankLogin(String bankVersionId, String bankLoginId) {
        String cacheKey = String.format("%s_is_support_batch_download", bankLoginId);
        String value = getRunningParam(cacheKey);
        if (EBGStringUtils.isNotEmpty(value)) {
            return PropertiesConstantsUtils.checkValueIsYes(value);
        }
        String customNo = RequestContext.get().getTenantId();
        try {
            EBConfigRepository ebConfigRepository = SpringContextUtil.getBean(EBConfigRepository.class);
            EBConfig receiptConfigs = ebConfigRepository.findOneByBankAndLoginAndCustomAndConfigId(bankVersionId, bankLoginId, customNo, "is_support_batch_download");
            if (receiptConfigs != null) {
                String fieldValue = receiptConfigs.getFieldValue();
                if (EBGStringUtils.isEmpty(fieldValue)) {
                    setRunningParam(cacheKey, "false");
                    return false;
                }
                setRunningParam(cacheKey, fieldValue);
                return PropertiesConstantsUtils.checkValueIsYes(fieldValue);
            }
        } catch (Exception errot) {
            setRunningParam(cacheKey, "false");
            return false;
        }
        setRunningParam(cacheKey, "false");
        return false;
    }

    /**
     * Takes the attribute of the first global entry for receipt under is_open_eves_key, falling
     * back to "off" if reading it throws, and caches it; checkValueIsOn decides what it means.
     * With no receipt entry, the uncached value just read, null or empty, is stored again, so the
     * repository is queried on every call.
     */
    public static boolean isOpenEves() {
        String isOpenEves = getRunningParam("is_open_eves_key");
        if (EBGStringUtils.isNotEmpty(isOpenEves)) {
            return PropertiesConstantsUtils.checkValueIsOn(isOpenEves);
        }
        GlobalConfigRepository globalConfigRepository = SpringContextUtil.getBean(GlobalConfigRepository.class);
        List<GlobalObjectParamConfig> globalObjectParamConfigs = globalConfigRepository.findBusinessConfigByCustomIDAndId(RequestContext.get().getTenantId(), "is_open_eves_key");
        globalObjectParamConfigs = globalObjectParamConfigs.stream().filter(o -> o.getObjectName().equals("receipt")).collect(Collectors.toList());
        if (!globalObjectParamConfigs.isEmpty()) {
            GlobalObjectParamConfig globalObjectParamConfig = globalObjectParamConfigs.get(0);
            if (globalConfigRepository != null) {
                try {
                    isOpenEves = globalObjectParamConfig.getAttrValue();
                } catch (Throwable e) {
                    isOpenEves = "off";
                }
            }
        }
        setRunningParam("is_open_eves_key", isOpenEves);
        return PropertiesConstantsUtils.checkValueIsOn(isOpenEves);
    }

    /**
     * Only the exact parameter value "true" enables proxy download.
     */
    public static boolean isSupportProxyDownload() {
        boolean receiptProxyDownloadSwitch = Objects.equals("true", getBankParameterValue("receipt_proxy_download_switch"));
        return receiptProxyDownloadSwitch;
    }
}
