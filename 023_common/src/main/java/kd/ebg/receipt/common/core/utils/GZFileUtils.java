/*
 * Extracts gzip, zip and tar archives on local disk. Each method reports success as a boolean and
 * logs failures instead of throwing. The zip and tar extractors resolve each entry's target path,
 * reject any path that falls outside the destination directory, and create missing parent
 * directories before writing. Only the zip extractor strips colons, reads a file-name encoding
 * from the request context, and logs the list of extracted files.
 */
package kd.ebg.receipt.common.core.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;

import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class GZFileUtils {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(GZFileUtils.class);


    /**
     * 解压gzip文件到指定的输出文件
     *
     * @param gzipFilePath 要解压的文件路径
     * @param ouputfile    输出的文件名
     * @return 是否解压成功
     */
    public static boolean unGzFile(String gzipFilePath, String ouputfile) {
        // Any exception, including a missing input file or corrupt gzip data, is logged and
        // reported as false.
        try {
            //解压缩文件
            try (FileInputStream fileInputStream = new FileInputStream(gzipFilePath);
                 GZIPInputStream gis = new GZIPInputStream(fileInputStream);
                 FileOutputStream fileOutputStream = new FileOutputStream(ouputfile);
                 BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
            ) {
                byte[] buffer = new byte[1024];
                int count = 0;
                while ((count = gis.read(buffer)) != -1) {
                    bos.write(buffer, 0, count);
                }
                // Try-with-resources closes and flushes the buffered stream before the method
                // returns; if closing fails, the catch below turns the result into false.
                return true;
            }
        } catch (Exception e) {
            logger.error("解压缩失败:" + e.getMessage(), e);
            return false;
        }
    }


    /**
     * 解压zip文件
     */
    @SdkDeprecated
    public static boolean unZipFiles(String zipFilePath, String descDir) {
        boolean flag = false;
        File zipFile = FileCommonUtils.getFileByPath(zipFilePath);
        File pathFile = FileCommonUtils.getFileByPath(descDir);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        String encode = null;
        // When no "zipEncode" running parameter is set, encode stays null, and the zip library
        // then decodes entry names with the platform default encoding.
        if (RequestContextUtils.getRunningParam("zipEncode") != null) {
            encode = RequestContextUtils.getRunningParam("zipEncode");
        }
        StringBuilder stringBuilder = new StringBuilder();
        try (ZipFile zip = new ZipFile(zipFile, encode)) {
            for (Enumeration<? extends ZipEntry> entries = zip.getEntries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                //去掉文件名中的英文和中文冒号
                String zipEntryName = entry.getName().replaceAll(":", "").replaceAll("：", "");
                try (InputStream in = zip.getInputStream(entry)) {
                    // Asterisks become path separators, so "x*y.pdf" under "/out" is written as
                    // "/out/x/y.pdf".
                    String outPath = (descDir + "/" + zipEntryName).replaceAll("\\*", "/");
                    // A rejected entry aborts the whole extraction and returns false; files
                    // already written stay on disk.
                    if (!isWithinDir(pathFile, FileCommonUtils.getFileByPath(outPath))) {
                        throw new IOException("Entry is outside of the target dir: " + entry.getName());
                    }
                    //判断路径是否存在,不存在则创建文件路径
                    File file = FileCommonUtils.getFileByPath(outPath.substring(0, outPath.lastIndexOf('/')));
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    //判断文件全路径是否为文件夹,如果是则跳过
                    if (FileCommonUtils.getFileByPath(outPath).isDirectory()) {
                        continue;
                    }
                    //输出文件路径信息
                    stringBuilder.append(outPath);
                    stringBuilder.append(";");
                    try (OutputStream out = new FileOutputStream(outPath)) {
                        byte[] buf1 = new byte[4096];
                        int len;
                        while ((len = in.read(buf1)) > 0) {
                            out.write(buf1, 0, len);
                        }
                    }
                }
            }
            String logStr = stringBuilder.toString();
            logger.info("解压的文件列表:{} ", logStr);
            // True is reached only after every entry has been processed without an IOException.
            flag = true;
        } catch (IOException e) {
            logger.error("解压缩失败:" + e.getMessage(), e);
        }

        return flag;
    }

    /**
     * Extracts a tar archive into destPath and returns false if any IOException occurs. Directory
     * entries are skipped, because their parent directories are created on demand for each file.
     */
    public static boolean unTarFiles(String filePath, String destPath) {
        boolean flag = false;
        File pathFile = FileCommonUtils.getFileByPath(destPath);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }

        int len = 0;
        byte[] buffer = new byte[4096];

        try (FileInputStream inputStream = new FileInputStream(filePath);
             TarArchiveInputStream fin = new TarArchiveInputStream(inputStream)
        ) {
            logger.info("********开始执行tar");
            TarArchiveEntry entry;
            while ((entry = fin.getNextTarEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                String outPath = (destPath + "/" + entry.getName()).replaceAll("\\*", "/");
                if (!isWithinDir(pathFile, FileCommonUtils.getFileByPath(outPath))) {
                    // As in the zip extractor, one rejected entry stops the loop, and files
                    // written earlier are kept.
                    throw new IOException("Entry is outside of the target dir: " + entry.getName());
                }
                //判断路径是否存在,不存在则创建文件路径
                File file = FileCommonUtils.getFileByPath(outPath.substring(0, outPath.lastIndexOf('/')));
                if (!file.exists()) {
                    file.mkdirs();
                }
                File outputFile = FileCommonUtils.getFileByPath(outPath);
                try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                    // The tar stream's read returns only the current entry's bytes and then ends,
                    // so the loop stops at the entry boundary.
                    while ((len = fin.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                }
            }
            flag = true;
        } catch (IOException e) {
            logger.error("解压缩失败:" + e.getMessage(), e);
        }

        return flag;
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the prefix test. Appending
     * the separator stops "/data/out2/a" from passing when the base is "/data/out", while
     * "/data/out/a" passes.
     */
    private static boolean isWithinDir(File baseDir, File target) throws IOException {
        String base = baseDir.getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

}
