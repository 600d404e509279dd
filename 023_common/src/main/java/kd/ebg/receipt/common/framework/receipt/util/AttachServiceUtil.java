/*
 * Reads receipt attachment settings from ReceiptSystemProperties and uploads receipt files to the
 * attachment file service. Every getter builds the configuration again through EBConfigBuilder on
 * each call. The URL getters join the base API URL, normalized by handleUrl, with a configured
 * path. uploadFile checks isUseOpenApi first, then builds the storage path with getUploadUrl from
 * the current contexts and streams the local file up.
 */
package kd.ebg.receipt.common.framework.receipt.util;

import java.io.File;
import java.io.FileInputStream;
import java.time.LocalDate;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.ReceiptSystemProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

public class AttachServiceUtil {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(AttachServiceUtil.class);


    public static String getAttachWay() {
        ReceiptSystemProperties properties = EBConfigBuilder.getInstance().buildConfig(ReceiptSystemProperties.class);
        return properties.getUseFileUpload();
    }

    public static String getAttachUrlCangqiong() {
        ReceiptSystemProperties properties = EBConfigBuilder.getInstance().buildConfig(ReceiptSystemProperties.class);
        return handleUrl(properties.getCosmicApiUrl()) + properties.getAttachUrlCangqiong();
    }

    public static String getAppTokenUrlCangqiong() {
        ReceiptSystemProperties properties = EBConfigBuilder.getInstance().buildConfig(ReceiptSystemProperties.class);
        return handleUrl(properties.getCosmicApiUrl()) + properties.getAppTokenUrlCangqiong();
    }

    public static String getAccessTokenUrlCangqiong() {
        ReceiptSystemProperties properties = EBConfigBuilder.getInstance().buildConfig(ReceiptSystemProperties.class);
        return handleUrl(properties.getCosmicApiUrl()) + properties.getAccessTokenUrlCangqiong();
    }

    public static String getUserCangqiong() {
        ReceiptSystemProperties properties = EBConfigBuilder.getInstance().buildConfig(ReceiptSystemProperties.class);
        return properties.getUserCangqiong();
    }

    public static String getAppIdCangqiong() {
        ReceiptSystemProperties properties = EBConfigBuilder.getInstance().buildConfig(ReceiptSystemProperties.class);
        return properties.getAppIdCangqiong();
    }

    public static String getAppSecuretCangqiong() {
        ReceiptSystemProperties properties = EBConfigBuilder.getInstance().buildConfig(ReceiptSystemProperties.class);
        return properties.getAppSecuretCangqiong();
    }

    public static String getCosmicAccountId() {
        ReceiptSystemProperties properties = EBConfigBuilder.getInstance().buildConfig(ReceiptSystemProperties.class);
        return properties.getCosmic_account_id();
    }

    //是否支持拉取未来日期。
    public static boolean isSupportFutureDate() {
        ReceiptSystemProperties properties = EBConfigBuilder.getInstance().buildConfig(ReceiptSystemProperties.class);
        // Only the exact lowercase string "true" enables this; null, "TRUE" or any other value
        // means false.
        return Objects.equals(properties.getSearch_from_future_date(), "true");
    }

    //是否使用OpenApi上传文件。
    public static boolean isUseOpenApi() {
        ReceiptSystemProperties properties = EBConfigBuilder.getInstance().buildConfig(ReceiptSystemProperties.class);
        return Objects.equals("true", properties.getIsUseOpenApi());
    }

    public static String handleUrl(String url) {
        if (!Objects.nonNull(url)) {
            return "";
        }
        String[] array = url.split("//");
        //错误的url，未定义规则
        if (array.length < 1) {
            return url;
        }
        //xxx.ierp.xxx
        String second = array[array.length - 1];
        if (!second.contains("/")) {
            return (new StringBuilder(url)).append("/ierp").toString();
        }
        return url;
    }


    public static String uploadFile(String filePath, String fileName, String accNo, LocalDate transDate) {
        // When OpenApi upload is disabled, the method fails at once with a ReceiptException,
        // before any path is built or file is opened.
        if (!isUseOpenApi()) {
            throw new ReceiptException(ResManager.loadKDString("不使用微服务上传文件。", "AttachServiceUtil_0", "ebg-receipt-common", new Object[0]));
        }
        FileService fs = FileServiceFactory.getAttachmentFileService();
        FileItem fi = null;
        String uploadPath = getUploadUrl(fileName, accNo, transDate);
        // Try-with-resources closes the stream on both success and failure. Any failure while
        // opening or uploading is logged to the error and monitor logs and rethrown wrapped in
        // ReceiptException, whose cause constructor may log it again.
        try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
            fi = new FileItem(fileName, uploadPath, fileInputStream);
            // Asks the service not to create a new file when one already exists at the path.
            fi.setCreateNewFileWhenExists(false);
            return fs.upload(fi);
        } catch (Exception e) {
            logger.error("上传异常：", e);
            logger.monitorError("upload error：", e);
            throw new ReceiptException(e);
        }
    }

    /**
     * Builds customID/accountId/yyyyMM/receipt/receipt_detail/accNo/attachments/date/fileName
     * using File.separator, so the separator follows the host OS. The customer ID comes from
     * EBContext and the account ID from RequestContext, so both must be set for the current
     * request.
     */
    public static String getUploadUrl(String fileName, String accNo, LocalDate transDate) {
        EBContext context = EBContext.getContext();
        String customID = context.getCustomID();
        String accId = RequestContext.get().getAccountId();
        String monthStr = LocalDateUtil.formatDate(transDate, "yyyyMM");
        String transDateStr = LocalDateUtil.formatDate(transDate);
        StringBuilder sb = new StringBuilder();
        sb.append(customID).append(File.separator)
                .append(accId).append(File.separator)
                .append(monthStr).append(File.separator)
                .append("receipt").append(File.separator)
                .append("receipt_detail").append(File.separator)
                .append(accNo).append(File.separator)
                .append("attachments").append(File.separator)
                .append(transDateStr).append(File.separator)
                .append(fileName);
        return sb.toString();
    }
}
