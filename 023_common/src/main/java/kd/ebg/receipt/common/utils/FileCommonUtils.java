/*
 * Handles bank receipt archives on local disk. It lists the PDF and OFD entries of a zip (or the
 * PDF entries of a tar) and unpacks the zip into a temp folder beside it. Each entry is renamed to
 * carry the transaction date, and entries naming the task's account are moved into a per-account,
 * per-date backup folder, with one detail record returned for each kept entry. Paths pass through
 * getFileByPath, which cleans them with checkPath unless a configuration switch is on or the path
 * holds CJK text, and isInsideDir keeps resolved names within the temp and backup folders. For the
 * "SPDB_DC" version, a request-scoped zipEncode value must be set before readZipFiles runs so that
 * entry names decode as GBK. Smaller helpers write Base64 or byte content to files, move or copy a
 * file with fallbacks, and delete single files or whole trees.
 */
package kd.ebg.receipt.common.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.url.UrlService;
import kd.bos.util.ConfigurationUtil;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.utils.file.CleanPathUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.receipt.common.core.utils.GZFileUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class FileCommonUtils {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(FileCommonUtils.class);
    private static final String FILE_NAME_SUFFIX = ".";

    /**
     * Returns the path as rewritten by CleanPathUtil.cleanString. An empty result means the
     * cleaner rejected the input, so a ReceiptException carrying the original path is thrown
     * instead of handing back a blank path.
     */
    public static String checkPath(String path) {
        String oldPath = path;
        String newPath = CleanPathUtil.cleanString(oldPath);
        if (StringUtils.isEmpty(newPath)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("非法的访问路径:%s。",
                    "FileCommonUtils_5", "ebg-receipt-common"),oldPath));
        }
        return newPath;
    }

    /**
     * Compares canonical paths, which resolve '..' segments and symbolic links, so a name such as
     * 'a/../../x.pdf' is caught even though its text starts with the base. An IOException during
     * resolution is logged and counts as outside.
     */
    private static boolean isInsideDir(String baseDir, File file) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            // The separator is appended before startsWith so that a sibling such as '/bak/temp2'
            // does not match a base of '/bak/temp'.
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            logger.error("文件路径解析失败：{}", e.getMessage());
            return false;
        }
    }

    /**
     * 根据路径获取文件，类文件路径检测
     *
     * @param path 文件路径
     */
    @SdkDeprecated
    public static File getFileByPath(String path) {
        // Null and empty paths are rejected before the switch is read or any File is built.
        if (StringUtils.isEmpty(path)) {
            throw new ReceiptException(ResManager.loadKDString("访问路径不能为空。",
                    "FileCommonUtils_1", "ebg-receipt-common"));
        }
        //开启一个开关isIgnoreFileCheck=true，绕过类文件路径检测。这样便可以访问任意路径的文件。
        boolean isIgnoreFileCheck = Boolean.parseBoolean(ConfigurationUtil.getString("isIgnoreFileCheck", "false"));
        // The switch is read from configuration on every call and defaults to false when it is
        // absent. When it is true, the path is used exactly as given.
        if (isIgnoreFileCheck) {//开关开启
            return new File(path);
        }

        // A path holding any CJK character is also returned unchanged, so names with Chinese text
        // skip cleaning.
        if (isContainChinese(path)) {
            return new File(path);
        }


        // Every other path must survive checkPath, which throws when cleaning leaves nothing.
        return new File(checkPath(path));
    }

    /**
     * Always cleans the directory, but cleans the file name only when it has no CJK characters. It
     * then joins the two with the platform separator and passes the result to the one-argument
     * overload, which may clean the joined path again.
     */
    public static File getFileByPath(String path, String fileName) {

        path = checkPath(path);

        //文件名称
        if (!isContainChinese(fileName)) {
            fileName = checkPath(fileName);
        }

        String url = path + File.separator + fileName;
        return getFileByPath(url);
    }

    /**
     * Looks for the first character in the CJK unified ideograph range U+4E00 to U+9FA5, and a
     * single match is enough. The pattern is compiled anew on every call.
     */
    public static boolean isContainChinese(String str) {
        Pattern p = Pattern.compile("[\u4E00-\u9FA5]");
        Matcher m = p.matcher(str);
        if (m.find()) {
            return true;
        }
        return false;
    }

    /**
     * Expects the zip under <receipt backup path for the login>/<date>, unpacks it into a 'temp'
     * folder there, and moves matching receipts into the account-and-date backup folder from
     * FileStorageUtil.
     */
    public static List<DownloadListDetail> getDetailList(DownloadListTask task, String zipFileName) {
        // 银企连的登录ID
        String bankLogin = EBContext.getContext().getBankLoginID();
        // 存放回单文件的路径
        List<DownloadListDetail> detailList = new ArrayList<>(16);
        // BASIC_ISO_DATE gives yyyyMMdd with no separators. This text names the folder the zip
        // sits in and is appended to every renamed receipt.
        String transDate = task.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        String bakPathParentPath = FileStorageUtil.getFileBakPath(bankLogin) + File.separator + transDate;
        String accNo = task.getAccNo();
        //按账号和日期分类的备份目录
        String bakPath = FileStorageUtil.getFileBakPathByAccNoAndDate(task.getBankVersionId(), accNo, transDate);

        // 读取文件列表
        if (Objects.equals(task.getBankVersionId(),"SPDB_DC")) {  // 针对浦发银行的接口GBK编码
            // Sets the request-scoped value that readZipFiles checks, so it must come before the
            // list is read. Other versions do not touch whatever value is already set.
            RequestContextUtils.setRunningParam("zipEncode", "GBK");
        }
        // A null or empty list aborts the whole task with an exception, because there would be
        // nothing to match against the unpacked files.
        List<String> fileList = readZipFiles(bakPathParentPath + File.separator + zipFileName);
        if (fileList == null || fileList.isEmpty()) {
            throw new ReceiptException(String.format(ResManager.loadKDString("文件%s不包含pdf格式的回单文件。",
                    "FileCommonUtils_6", "ebg-receipt-common"),zipFileName));
        }
        //将文件解压到临时文件夹
        String tempPath = bakPathParentPath + File.separator + "temp";
        // Entries are moved and the temp folders and zip removed only when unpacking succeeds. On
        // failure the empty list is returned and the zip stays where it is.
        if (GZFileUtils.unZipFiles(bakPathParentPath + File.separator + zipFileName, tempPath)) {
            logger.info("解压完毕...");
            //用于存放需要删除的目录
            List<String> parentFile = new ArrayList<>(16);
            //将解压出来的回单名称和文件列表中的名称做比较，移动已下载成功的回单文件
            for (String receiptName : fileList) {
                //移除文件名中的冒号
                receiptName = receiptName.replaceAll(":", "").replaceAll("：", "");
                // Colons of both widths were stripped just above, so this name and every name
                // derived from it differ from the raw entry text when the entry had colons.
                logger.info("压缩包里面的文件名：{}-{}-{}", receiptName, accNo, transDate);

                // For "SPDB_DC", '**' and then any remaining '*' become path separators, so such
                // names address files inside subfolders of the temp folder. The double form is
                // handled first, otherwise it would turn into two separators.
                if (receiptName.contains("**") && Objects.equals(task.getBankVersionId(),"SPDB_DC")){
                    receiptName = receiptName.replace("**", File.separator);
                    logger.info("浦发银行wj01接口压缩包解压之后文件名：{}-{}-{}", receiptName, accNo, transDate);
                }

                if (receiptName.contains("*") && Objects.equals(task.getBankVersionId(),"SPDB_DC")){
                    receiptName = receiptName.replace("*", File.separator);
                    logger.info("浦发银行wj01接口压缩包解压之后文件名：{}-{}-{}", receiptName, accNo, transDate);
                }

                // Each entry is resolved under tempPath and skipped if its canonical path leaves
                // that folder, so an entry such as '../x.pdf' is neither listed nor moved.
                File sourceFile = FileCommonUtils.getFileByPath(tempPath + File.separator + receiptName);
                if (!isInsideDir(tempPath, sourceFile)) {
                    logger.error("压缩包文件名超出解压目录：{}", receiptName);
                    continue;
                }
                //将上级目录记录下来，最后删除空文件夹
                String parentFileName = sourceFile.getParentFile().getName();
                // Parent folder names are collected once each so the emptied subfolders can be
                // deleted after the loop. Only the immediate parent's name is kept, and it is
                // later resolved directly under tempPath.
                if (!parentFile.contains(parentFileName)) {
                    parentFile.add(parentFileName);
                }

                logger.info("压缩包解压之后文件名：{}-{}-{}", receiptName, accNo, transDate);
                //文件名加上交易日期

                String newReceiptName = receiptName.replace(".pdf", "_" + transDate + ".pdf");
                // By default '_' and the date are inserted before '.pdf'; an OFD name has no
                // '.pdf' and keeps its text. When the entry contains its parent folder name, most
                // versions cut off that prefix and one separator, so 'dir/123.pdf' becomes
                // '123_<yyyyMMdd>.pdf'.
                if (receiptName.contains(parentFileName)) {
                    // For "SPDB_DC", the folder name plus '_', the date and '.pdf' becomes the
                    // whole name, and the entry's own file name is dropped.
                    if (Objects.equals(task.getBankVersionId(), "SPDB_DC")) {
                        newReceiptName = new StringBuilder(parentFileName).append("_").append(transDate).append(".pdf").toString();
                    } else {
                        newReceiptName = receiptName.substring(parentFileName.length() + 1).replace(".pdf", "_" + transDate + ".pdf");
                    }

                    //此处为特例处理,使用当前任务的账号命名
                    if (Objects.equals(task.getBankVersionId(), "PSBC_SRDC")) {
                        // For "PSBC_SRDC", the name becomes the folder name, '_' and the task
                        // account with no date, so it contains the account that the detail check
                        // below looks for.
                        newReceiptName = new StringBuilder(parentFileName).append("_").append(task.getAccNo()).append(".pdf").toString();
                    }
                }

                // A '/' can still remain in "SPDB_DC" names that carry a directory part. Every '/'
                // becomes '_' so the backup file lands flat in bakPath, for example 'd/x.pdf'
                // becomes 'd_x_<yyyyMMdd>.pdf'.
                if (receiptName.contains("/") && Objects.equals(task.getBankVersionId(),"SPDB_DC")) {
                    newReceiptName = receiptName.replace("/", "_").replace(".pdf", "_" + transDate + ".pdf");
                    logger.info("浦发银行-文件名包含目录：{}-新的名称：{}-{}-{}", receiptName, newReceiptName, accNo, transDate);
                    // 文件不存在时，按目录名前缀查找实际文件，目前仅处理浦发银行。
                    if (!sourceFile.exists() && newReceiptName.contains("[")
                            && isInsideDir(bakPath, getFileByPath(bakPath + File.separator + newReceiptName))) {
                        // When the expected unpacked file is missing and the name holds '[', the
                        // text before the first '[' serves as a prefix for finding a temp
                        // subfolder whose name contains it.
                        String matchStr = newReceiptName.substring(0, newReceiptName.indexOf("["));
                        logger.info("浦发银行-文件名包含目录-查找目录：{}-新的名称：{}-{}-{}", matchStr, newReceiptName, accNo, transDate);
                        File tempFile = FileCommonUtils.getFileByPath(tempPath);
                        File[] listFile = tempFile.listFiles();
                        // Each PDF or OFD file inside a matching subfolder is moved to bakPath
                        // under newReceiptName, after the same CJK handling as below has been
                        // applied to the name.
                        for (File file : listFile) {
                            logger.info("浦发银行-文件名包含目录-目录：{}-{}-{}", file.getName(), newReceiptName, accNo, transDate);
                            if (file.isDirectory() && file.getName().contains(matchStr)) {
                                File[] subFiles = file.listFiles();
                                for (File receiptFile : subFiles) {
                                    //文件名中包含中文的处理逻辑
                                    if (isContainChinese(newReceiptName)) {
                                        newReceiptName = handleUpDownTransFileName(newReceiptName, task);
                                        newReceiptName = cleanChineseChar(newReceiptName);
                                    }
                                    // 移动PDF
                                    if (!receiptFile.isDirectory() && (receiptFile.getName().endsWith(".pdf") || receiptFile.getName().endsWith(".PDF"))) {
                                        FileCommonUtils.moveFile(receiptFile, bakPath, newReceiptName);
                                    }
                                    // 移动OFD
                                    if (!receiptFile.isDirectory() && (receiptFile.getName().endsWith(".ofd") || receiptFile.getName().endsWith(".OFD"))) {
                                        FileCommonUtils.moveFile(receiptFile, bakPath, newReceiptName);
                                    }

                                }
                            }
                        }
                    }
                }

                //文件名中包含中文的处理逻辑
                if (isContainChinese(newReceiptName)) {
                    // Names still holding CJK text first get the UNKNOW tag where it applies, and
                    // then have every CJK character removed.
                    newReceiptName = handleUpDownTransFileName(newReceiptName, task);
                    newReceiptName = cleanChineseChar(newReceiptName);
                }

                // The final name is checked against bakPath as well, since a renamed entry could
                // still climb out through '..'. Such receipts are logged and skipped without a
                // detail.
                if (!isInsideDir(bakPath, getFileByPath(bakPath + File.separator + newReceiptName))) {
                    logger.error("回单文件名超出备份目录：{}", newReceiptName);
                    continue;
                }

                //文件名包含当前账号且文件存在时加入明细
                if (newReceiptName.contains(task.getAccNo()) && sourceFile.exists()) {
                    // A detail is recorded only for names that contain the task account and whose
                    // unpacked file exists, and it is added before the move is attempted. The
                    // unpacked copy is deleted only after moveFile reports success.
                    DownloadListDetail detail = new DownloadListDetail();
                    detail.setFileLink(receiptName);
                    detail.setFileName(newReceiptName);
                    detail.setTransDate(task.getTransDate());
                    detailList.add(detail);
                    if (moveFile(sourceFile, bakPath, newReceiptName)) {
                        logger.info("回单文件移动成功：{}-新的名称：{}", sourceFile.getName(), newReceiptName);
                        //移动成功之后删除原文件
                        boolean isDelete = sourceFile.delete();
                        logger.info("回单文件：{}-是否删除：{}", sourceFile.getName(), isDelete);
                    }
                }
            }
            logger.info("转移文件到bak目录完毕...");
            //删除临时文件夹
            for (String parentFileName : parentFile) {
                // File.delete removes only empty folders, so a subfolder or the temp folder that
                // still holds unmatched files stays behind. The zip itself is deleted last.
                boolean isDelete = FileCommonUtils.getFileByPath(tempPath + File.separator + parentFileName).delete();
                logger.info("文件名：{}-是否删除：{}", parentFileName, isDelete);
            }
            boolean isDelete = FileCommonUtils.getFileByPath(tempPath).delete();
            logger.info("文件名：{}-是否删除：{}", tempPath, isDelete);

            //移动完成后删除压缩包
            isDelete = FileCommonUtils.getFileByPath(bakPathParentPath + File.separator + zipFileName).delete();
            logger.info("文件名：{}-是否删除：{}", zipFileName, isDelete);
            logger.info("删除文件完毕...");

        }
        return detailList;
    }

    /**
     * Applies only to "SPDB_DC" names that contain any of four values from
     * PropertiesConstantsUtils. The '.pdf' or '.PDF' extension is dropped and '_UNKNOW.pdf'
     * appended, so 'name.pdf' becomes 'name_UNKNOW.pdf'. All other names come back unchanged.
     */
    public static String handleUpDownTransFileName(String fileName, DownloadListTask task) {

        // 浦发银行特定类型的回单文件名加上UNKNOW标识
        if (Objects.equals(task.getBankVersionId(), "SPDB_DC")
                && (fileName.contains(PropertiesConstantsUtils.getValue("UP"))
                || fileName.contains(PropertiesConstantsUtils.getValue("ALLOCATION"))
                || fileName.contains(PropertiesConstantsUtils.getValue("COMPLEMENT"))
                || fileName.contains(PropertiesConstantsUtils.getValue("ENTRUSTED")))) {
            fileName = fileName.replace(".pdf", "");
            fileName = fileName.replace(".PDF", "");
            fileName = new StringBuilder().append(fileName).append("_").append("UNKNOW").append(".pdf").toString();
        }
        return fileName;
    }

    /**
     * The pattern text is loaded through ResManager under key FileCommonUtils_4, with the U+4E00
     * to U+9FA5 range as its default. Every match is removed, so 'a回单b.pdf' becomes 'ab.pdf'.
     */
    public static String cleanChineseChar(String str) {
        String REGEX_CHINESE = ResManager.loadKDString("[\u4e00-\u9fa5]",
                "FileCommonUtils_4", "ebg-receipt-common");
        Pattern pat = Pattern.compile(REGEX_CHINESE);
        Matcher mat = pat.matcher(str);
        String newStr = mat.replaceAll("");
        logger.info("文件名包含中文字符-去除中文-原文件名：{}，新文件名：{}", str, newStr);
        return newStr;
    }

    /**
     * 获取电子回单文件列表
     * @param task   ReconciliationInfo
     * @param zipFileName String
     * @return 电子回单文件列表
     */
    public static List<ReconciliationDetail> getDetailList(ReconciliationInfo task, String zipFileName) {
        // 银企连的登录ID
        String bankLogin = EBContext.getContext().getBankLoginID();
        // 存放回单文件的路径
        List<ReconciliationDetail> detailList = new ArrayList<>(16);
        // Runs the same unzip, rename and move flow as the receipt overload but under the
        // reconciliation backup paths. It has no GBK switch, no colon stripping and no
        // version-specific renaming.
        String transDate = task.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        String bakPathParentPath = FileStorageUtil.getReconciliationFileBakPath(bankLogin) + File.separator + transDate;
        String accNo = task.getAccNo();
        //按账号和日期分类的备份目录
        String bakPath = FileStorageUtil.getReconciliationFileBakPathByAccNoAndDate(task.getBankVersionId(), accNo, transDate);

        // 读取文件列表
        List<String> fileList = readZipFiles(bakPathParentPath + File.separator + zipFileName);
        // Here only a null list raises an exception. An empty list continues, and the zip is then
        // unpacked and removed without producing any details.
        if (fileList == null) {
            throw new ReceiptException(String.format(ResManager.loadKDString("文件%s不包含pdf格式的回单文件。",
                    "FileCommonUtils_6", "ebg-receipt-common"),zipFileName));
        }
        //将文件解压到临时文件夹
        String tempPath = bakPathParentPath + File.separator + "temp";
        // As in the receipt overload, nothing is moved or deleted unless unpacking succeeds.
        if (GZFileUtils.unZipFiles(bakPathParentPath + File.separator + zipFileName, tempPath)) {
            logger.info("解压完毕...");
            //用于存放需要删除的目录
            List<String> parentFile = new ArrayList<>(16);
            //将解压出来的回单名称和文件列表中的名称做比较，移动已下载成功的回单文件
            for (String receiptName : fileList) {
                // Entries that resolve outside tempPath are skipped before their parent folder is
                // recorded, so no folder outside the temp area is queued for deletion.
                File sourceFile = FileCommonUtils.getFileByPath(tempPath + File.separator + receiptName);
                if (!isInsideDir(tempPath, sourceFile)) {
                    logger.error("压缩包文件名超出解压目录：{}", receiptName);
                    continue;
                }
                logger.info("压缩包解压之后文件名：{}-{}-{}", receiptName, accNo, transDate);
                //将上级目录记录下来，最后删除空文件夹
                String parentFileName = sourceFile.getParentFile().getName();
                if (!parentFile.contains(parentFileName)) {
                    parentFile.add(parentFileName);
                }
                //文件名加上交易日期
                String newReceiptName = receiptName.replace(".pdf", "_" + transDate + ".pdf");
                logger.info("压缩包文件名：{}-上级目录名称：{}", receiptName, parentFileName);
                // A name containing its parent folder name loses that prefix and the following
                // separator before the date is inserted, so 'dir/123.pdf' becomes
                // '123_<yyyyMMdd>.pdf'.
                if (receiptName.contains(parentFileName)) {
                    newReceiptName = receiptName.substring(parentFileName.length() + 1).replace(".pdf", "_" + transDate + ".pdf");
                }
                if (!isInsideDir(bakPath, getFileByPath(bakPath + File.separator + newReceiptName))) {
                    logger.error("回单文件名超出备份目录：{}", newReceiptName);
                    continue;
                }
                //文件名包含当前账号时加入明细
                if (newReceiptName.contains(task.getAccNo())) {
                    // A detail is added for every in-bounds name that contains the account, even
                    // when the unpacked file is missing. The move below also requires the file to
                    // exist.
                    ReconciliationDetail detail = new ReconciliationDetail();
                    detail.setFileLink(receiptName);
                    detail.setFileName(newReceiptName);
                    detail.setTransDate(task.getTransDate());
                    detailList.add(detail);
                }
                if (newReceiptName.contains(task.getAccNo()) && sourceFile.exists()) {
                    if (moveFile(sourceFile, bakPath, newReceiptName)) {
                        logger.info("回单文件移动成功：{}-新的名称：{}", sourceFile.getName(), newReceiptName);
                        //移动成功之后删除原文件
                        boolean isDelete = sourceFile.delete();
                        logger.info("文件名：{}-是否删除：{}", sourceFile.getName(), isDelete);
                    }
                }
            }
            //删除临时文件夹
            for (String parentFileName : parentFile) {
                boolean isDelete = FileCommonUtils.getFileByPath(tempPath + File.separator + parentFileName).delete();
                logger.info("文件名：{}-是否删除：{}", parentFileName, isDelete);
            }
            boolean isDelete = FileCommonUtils.getFileByPath(tempPath).delete();
            logger.info("文件名：{}-是否删除：{}", tempPath, isDelete);
            //移动完成后删除压缩包
            isDelete = FileCommonUtils.getFileByPath(bakPathParentPath + File.separator + zipFileName).delete();
            logger.info("文件名：{}-是否删除：{}", zipFileName, isDelete);
            logger.info("删除文件完毕...");
        }
        return detailList;
    }

    /**
     * Opens the archive with the Apache Ant ZipFile, which accepts an encoding. When the
     * request-scoped zipEncode value is set, it decides how entry names are decoded; otherwise the
     * one-argument constructor's default applies.
     */
    public static List<String> readZipFiles(String zipFilePath) {
        List<String> fileList = new ArrayList<>(16);
        ZipFile zipFile = null;
        try {
            // 添加一个参数[压缩配置]，来设置解压文件的解压方式。
            // 针对浦发银行的接口GBK编码
            if (RequestContextUtils.getRunningParam("zipEncode") != null) {
                zipFile = new ZipFile(zipFilePath, RequestContextUtils.getRunningParam("zipEncode"));
            } else {
                zipFile = new ZipFile(zipFilePath);
            }


            Enumeration<? extends ZipEntry> e = zipFile.getEntries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                // Only non-directory entries ending in exactly '.pdf', '.PDF', '.ofd' or '.OFD'
                // are returned, in archive order. A mixed-case ending such as '.Pdf' is left out.
                if (!entry.isDirectory() && (entry.getName().endsWith(".pdf") || entry.getName().endsWith(".PDF"))) {
                    fileList.add(entry.getName());
                }

                if (!entry.isDirectory() && (entry.getName().endsWith(".ofd") || entry.getName().endsWith(".OFD"))) {
                    fileList.add(entry.getName());
                }
            }
        } catch (IOException e) {
            // I/O failures, including a missing or unreadable zip, surface as ReceiptException.
            // Errors while closing are swallowed.
            throw new ReceiptException(e);
        } finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (Exception ignored) {
            }
        }
        return fileList;
    }

    /**
     * Walks the tar entries in order and returns only PDF names, not OFD names. Any Throwable,
     * Errors included, is wrapped in ReceiptException.
     */
    public static List<String> readTarFiles(String path) {
        List<String> fileList = new ArrayList<>(16);

        try (FileInputStream inputStream = new FileInputStream(path);) {
            TarArchiveInputStream fin = new TarArchiveInputStream(inputStream);
            TarArchiveEntry entry;
            while ((entry = fin.getNextTarEntry()) != null) {
                if (!entry.isDirectory() && (entry.getName().endsWith(".pdf") || entry.getName().endsWith(".PDF"))) {
                    fileList.add(entry.getName());
                }
            }
        } catch (Throwable e) {
            throw new ReceiptException(e);
        }
        return fileList;
    }


    /**
     * 将Base64内容解码后写入到文件
     *
     * @param fileContent Base64内容
     * @param filepath 文件路径
     * @return 是否成功
     */
    @SdkDeprecated
    public static boolean base64ToFile(String fileContent, String filepath) {
        // Creates the target file if it is missing, then writes the decoded bytes in 1024-byte
        // chunks. Only an IOException makes the result false.
        logger.info("正在从响应报文中提取zip文件...");
        File file = null;
        FileOutputStream out = null;
        ByteArrayInputStream in = null;
        try {
            file = getFileByPath(filepath);
            if (!file.exists()) {
                boolean isCreate = file.createNewFile();
                logger.info("创建文件：{}，是否成功：{}", filepath, isCreate);
            }
            // The whole content is decoded in memory with the basic decoder. Malformed Base64
            // makes it throw IllegalArgumentException, which is not caught here.
            byte[] bytes = Base64.getDecoder().decode(fileContent);
            in = new ByteArrayInputStream(bytes);
            byte[] buffer = new byte[1024];
            out = new FileOutputStream(file);
            int byteread = 0; // 读取的字节数
            while ((byteread = in.read(buffer)) != -1) {
                out.write(buffer, 0, byteread);
            }
            out.flush();

        } catch (IOException ioe) {
            logger.error(ioe.getMessage());
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
            // This log line sits in finally, so it is written even when false is returned.
            logger.info("响应报文中提取zip文件完成");
        }
        return true;
    }


    /**
     * 新建文件并写入字节内容
     *
     * @param bytes 字节内容
     * @param filePath 文件路径
     * @return 是否成功
     */
    public static boolean write2File(byte[] bytes, String filePath) {
        // flag first records whether a new file was created and then whether the write finished.
        // Because createNewFile is tried only when the file is absent, an existing file leaves
        // flag false, is not written and is logged as a creation failure.
        boolean flag = false;

        File file = getFileByPath(filePath);
        if (!file.exists()) {
            try {
                flag = file.createNewFile();
            } catch (IOException e) {
                logger.error("新建文件发生异常", e);
            }
        }
        if (flag) {
            flag = false;
            try (OutputStream outputStream = new FileOutputStream(file);) {
                outputStream.write(bytes);
                outputStream.flush();
                flag = true;
            } catch (Exception e) {
                logger.error("写出文件发生异常", e);
            }
        } else {
            logger.error("创建文件:" + filePath + "失败。");
        }
        return flag;
    }

    /**
     * 移动文件
     *
     * @param file 源文件
     * @param newFilePath 目标目录
     * @param newFileName 目标文件名
     */
    public static boolean moveFile(File file, String newFilePath, String newFileName) {
        // Tries File.renameTo first, then decides by whether the target now exists, returning true
        // if it does. Otherwise it falls back to FileUtils.moveFile, and if the target is still
        // missing after that, to a stream copy through copyFolder.
        boolean isSuccess = file.renameTo(FileCommonUtils.getFileByPath(newFilePath + File.separator + newFileName));
        File newNameFile = getFileByPath(newFilePath + File.separator + newFileName);
        if (newNameFile.exists()) {
            return true;
        }
        if (!isSuccess) {
            //采用commons包移动文件->
            try {
                logger.error("rename方式文件移动失败：{} 尝试使用org.apache.commons.io.FileUtils.moveFile", file.getName());
                // An IOException from this call is logged, and the method then returns false from
                // the failed renameTo.
                FileUtils.moveFile(file, newNameFile);
                File newFile = FileCommonUtils.getFileByPath(newFilePath + File.separator + newFileName);
                isSuccess = true;
                //目标文件仍不存在时，尝试使用文件流的方式移动文件
                if(!newFile.exists()){
                    logger.error("moveFile方式文件移动失败：{} 尝试使用文件流的方式移动文件", file.getName());
                    // copyFolder leaves the source in place, so callers that delete the source
                    // after a true result complete the move themselves.
                    isSuccess = copyFolder(file, newFilePath, newFileName);
                }

            } catch (IOException e) {
                logger.error("文件移动错误：{}", e.getMessage());
            }
        }
        return isSuccess;
    }

    /**
     * 文件流复制文件
     *
     * @param in      File      源文件路径
     * @param newFilePath   文件新路径
     * @param newFileName 当前文件新名称
     * @return boolean
     */
    public static boolean copyFolder(File in, String newFilePath, String newFileName) {
        // Creates the target directory if needed and copies the single source file into it under
        // newFileName. A missing source or any I/O error returns false.
        File out = getFileByPath(newFilePath);
        if (!in.exists()) {
            logger.error(in.getAbsolutePath() + "源文件路径错误！！！");
            return false;
        }
        if (!out.exists()) {
            out.mkdirs();
        }
        try (FileInputStream fis = new FileInputStream(in);
             FileOutputStream fos = new FileOutputStream(getFileByPath(newFilePath + File.separator + newFileName))) {
            // Copies in 5120-byte chunks. FileOutputStream truncates an existing target of the
            // same name, so that file is overwritten.
            byte[] b = new byte[1024 * 5];
            int c;
            while ((c = fis.read(b)) != -1) {
                fos.write(b, 0, c);
            }
            fos.flush();
        } catch (IOException e) {
            logger.error("copyFolder-error-IOException:{}", e.getMessage());
            return false;
        }
        return true;
    }


    /**
     * 删除指定文件夹下的文件及文件夹本身，或删除单个文件
     *
     * @param filePath 文件或文件夹完整绝对路径
     * @return true—删除成功，false—删除失败
     */
    public static boolean deleteAllFile(String filePath) {
        // Recurses depth-first so each directory is emptied before its own delete, which
        // File.delete requires. A missing path returns false.
        boolean flag = false;
        File deleteFile = getFileByPath(filePath);
        if (deleteFile.exists()) {
            if (deleteFile.isDirectory()) {
                File[] files = deleteFile.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        // A child that fails to delete is only logged. The result depends solely
                        // on the final delete of the top-level path.
                        boolean isDelete = file.isDirectory() ? deleteAllFile(file.getPath()) : file.delete();
                        logger.info("文件名：{} 是否删除：{}", file.getName(), isDelete);
                    }
                }
                flag = deleteFile.delete();
            } else {
                try {
                    flag = deleteFile.delete();
                    if (flag) {
                        logger.info("删除文件:" + filePath + "成功。");
                    } else {
                        logger.info("删除文件:" + filePath + "失败。");
                    }
                } catch (Exception e) {
                    logger.info("删除文件:" + filePath + "失败。", e);
                }
            }
        } else {
            logger.info("文件:" + filePath + "不存在");
        }
        return flag;
    }

    /**
     * 判断当前环境是否为测试环境
     * @return 是否为测试环境
     */
    public static boolean isTestEnv() {
        // Reports a test environment when the domain context URL contains either of two fixed
        // test-host addresses or the text 'localhost'. Matching is by substring, so any URL
        // holding 'localhost' anywhere counts.
        String clientUrl = UrlService.getDomainContextUrl();
        if (clientUrl.contains("https://feature.testhost.example:1024")) {
            return true;
        }
        if (clientUrl.contains("https://feature.testhost.example:2019")) {
            return true;
        }
        if (clientUrl.contains("localhost")) {
            return true;
        }
        return false;
    }


    /**
     * The result of delete is discarded, so a failed delete leaves no trace.
     */
    public static void deleteFile(File file){
        if (file.delete()){

        }
    }

    /**
     * Resolves the path through getFileByPath first, so empty paths are rejected and other paths
     * are cleaned before the delete.
     */
    public static void deleteFile(String path){
        if (getFileByPath(path).delete()){

        }
    }
}
