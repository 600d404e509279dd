/*
 * Builds backup directory paths under the working directory, scoped by customer and bank version,
 * and creates any missing directories on the way. The root is <user.dir>/receipt/<customID>, below
 * which "bakPath" or "reconciliationBakPath" and then the bank version are added. Per-account and
 * per-login variants append a trade-date folder and an account or batch folder. Every method reads
 * the customer from EBContext, so a context must be present.
 */
package kd.ebg.receipt.common.framework.receipt.util;

import java.io.File;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.ConfigurationUtil;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

public class FileStorageUtil {


    public static String getFileBakPath(String bankVersionID) {


        // E.g. version "V1" yields <root>/bakPath/V1, created if missing.
        return getPath(getStorageRootPath(), "bakPath", bankVersionID);
    }

    public static String getReconciliationFileBakPath(String bankVersionID) {
        return getPath(getStorageRootPath(), "reconciliationBakPath", bankVersionID);
    }

    public static String getReconciliationFileBakPathByAccNoAndDate(String bankVersionId, String accNo, String transDateStr) {

        // E.g. version "V1", date "T", account "A1" gives <root>/reconciliationBakPath/V1/T/A1.
        String bakPath = getReconciliationFileBakPath(bankVersionId) + File.separator + transDateStr + File.separator + accNo;
        File bakFile = FileCommonUtils.getFileByPath(bakPath);
        if (!bakFile.exists()) {
            bakFile.mkdirs();
        }

        return bakPath;

    }


    /**
     * 指定账号和交易日期对应的文件备份目录
     *
     * @param bankVersionId
     * @param accNo
     * @param transDateStr
     * @return
     */
    @SdkDeprecated
    public static String getFileBakPathByAccNoAndDate(String bankVersionId, String accNo, String transDateStr) {

        String bakPath = getFileBakPath(bankVersionId) + File.separator + transDateStr + File.separator + accNo;
        File bakFile = FileCommonUtils.getFileByPath(bakPath);
        if (!bakFile.exists()) {
            bakFile.mkdirs();
        }

        // The path is rebuilt rather than reusing bakPath, which calls getFileBakPath a second
        // time and re-checks that directory; the string returned is the same.
        return getFileBakPath(bankVersionId) + File.separator + transDateStr + File.separator + accNo;

    }

    /**
     * 获取以交易日期为单位的批量备份路径
     *
     * @param bankVersionId
     * @param transDateStr
     * @return
     */
    public static String getFileBatchBakPathByTransDate(String bankVersionId, String transDateStr) {

        EBContext context = EBContext.getContext();
        String bankLoginID = context.getBankLoginID();
        // The folder is named after the context's login id, e.g. login "L1" gives
        // .../bakPath/V1/T/L1_batch.
        String batchPath = getFileBakPath(bankVersionId) + File.separator + transDateStr + File.separator + bankLoginID + "_batch";
        File bakFile = FileCommonUtils.getFileByPath(batchPath);
        if (!bakFile.exists()) {
            bakFile.mkdirs();
        }
        return batchPath;

    }

    public static String getStorageRootPath() {

        EBContext context = EBContext.getContext();

        String customID = context.getCustomID();
        // user.dir is read through the platform ConfigurationUtil and normalised by
        // FileCommonUtils.checkPath.
        String storageRootPath = FileCommonUtils.checkPath(ConfigurationUtil.getString("user.dir"));
        checkAndCreatePath(storageRootPath + File.separator + "receipt" + File.separator + customID);
        return storageRootPath + File.separator + "receipt" + File.separator + customID;
    }


    /**
     * The first argument is the storage root returned by getStorageRootPath, despite its name.
     */
    private static String getPath(String ftpRootPath, String path, String bankVersionID) {
        StringBuilder sb = new StringBuilder();
        sb.append(ftpRootPath).append(File.separator).append(path).append(File.separator).append(bankVersionID);
        String fixedPath = sb.toString();
        checkAndCreatePath(fixedPath);
        return fixedPath;
    }

    private static void checkAndCreatePath(String path) {
        File file = FileCommonUtils.getFileByPath(path);
        if (!file.exists()) {
            try {
                // An exception thrown by mkdirs, such as a SecurityException, is rethrown as
                // ReceiptException naming the path; a false return value is not checked.
                file.mkdirs();
            } catch (Exception e) {
                throw new ReceiptException(String.format(ResManager.loadKDString(
                        "创建路径:%s 发生异常。", "FileStorageUtil_2", "ebg-receipt-common", new Object[0]), path), e);
            }
        }
    }
}
