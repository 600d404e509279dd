/*
 * Writes a Base64-encoded receipt file into a temp directory, gunzips it into a backup directory
 * under a new name, and deletes the compressed copy once that succeeds. handReceiptFileContent
 * takes the name and content from the map, checks the target path stays inside the temp directory,
 * strips literal backslash-n sequences, then calls base64ToFile before GZFileUtils.unGzFile.
 * Decode, write and unzip failures come back as false.
 */
package kd.ebg.receipt.banks.gxnx.dc.service.receipt.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;

import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.receipt.common.core.utils.GZFileUtils;
import kd.ebg.receipt.common.utils.FileCommonUtils;

/**
 * @Description:Gzip格式处理工具类
 */
public class GzipUtil {

    final static EBGLogger logger = EBGLogger.getInstance().getLogger(GzipUtil.class);

    /**
     * 从base64转stream流转为File对象
     */
    public static boolean base64ToFile(String fileContent, String filepath) {
        File file = null;
        file = FileCommonUtils.getFileByPath(filepath);
        // If creation fails, the error is ignored here; opening the FileOutputStream below then
        // either creates the file or fails and returns false.
        if (!file.exists()) {
            try {
                boolean isCreate = file.createNewFile();
                logger.info("{}-文件是否创建成功：{}", file.getName(), isCreate);
            } catch (Throwable ex) {
            }
        }
        // The MIME decoder ignores line separators and other characters outside the Base64
        // alphabet, so wrapped content still decodes.
        try (FileOutputStream out = new FileOutputStream(file);
             ByteArrayInputStream in = new ByteArrayInputStream(Base64.getMimeDecoder().decode(fileContent.getBytes()))) {

            int byteread = 0;
            byte[] buffer = new byte[1024];
            while ((byteread = in.read(buffer)) != -1) {
                out.write(buffer, 0, byteread);
            }
            out.flush();
            return true;
        } catch (Throwable ex) {
            logger.error(ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * 生成文件并解压
     */
    public static boolean handReceiptFileContent(String tempPath, Map<String, String> map, String bakFilePath, String newFileName) {
        String fileName = map.get("FileName");
        String fileContent = map.get("FileCont"); // 文件内容
        // 1.根据文件名和文件内容base64解析创建成文件
        String tarFilePath = tempPath + File.separator + fileName;
        // Rejects names such as "../x" whose canonical path leaves tempPath.
        if (!isInsideDir(tempPath + File.separator, tarFilePath)) {
            logger.error("文件名不合法：" + fileName);
            return false;
        }
        // Removes the two-character text backslash-n, not real newline characters.
        fileContent = fileContent.replace("\\n","");
        if (base64ToFile(fileContent, tarFilePath)) {
            File tarFile = FileCommonUtils.getFileByPath(tarFilePath);
            //2.进行解压
            if (GZFileUtils.unGzFile(tarFilePath, bakFilePath + File.separator + newFileName)) {
                //3.解压成功,删除掉原来的gz文件
                FileCommonUtils.deleteFile(tarFile);
                // The gz file is deleted only after a successful unzip; on failure it stays in
                // tempPath.
                return true;
            }
        }
        return false;
    }

    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The trailing separator stops "/tmp/a" from matching "/tmp/ab/f".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            return false;
        }
    }

}
