/*
 * Downloads a URL's body into memory and writes it to a file under a given directory, wrapping any
 * failure in ReceiptException. The HTTPS branch is chosen from the running parameter
 * exchangeProtocol, not from the URL's scheme.
 */
package kd.ebg.receipt.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.sdk.annotation.SdkDeprecated;

public class DownloadUtils {

    private static EBGLogger log = EBGLogger.getInstance().getLogger(DownloadUtils.class);


    public static void download(String urlStr, String fileName, String savePath) {
        download(urlStr, fileName, savePath, null);
    }

    @SdkDeprecated
    public static void download(String urlStr, String fileName, String savePath, Map<String, String> httpHeaders) {
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn;

            String protocol = RequestContextUtils.getRunningParam("exchangeProtocol");
            // When the parameter is HTTPS the connection is cast to HttpsURLConnection, so an http
            // URL here fails with a ClassCastException that ends up as ReceiptException. Null key
            // and trust managers make the TLS context use the JVM defaults.
            if (Objects.equals("HTTPS", protocol)) {
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                SSLContext sc = null;
                sc = SSLContext.getInstance("TLS");
                // 使用默认的证书校验
                sc.init(null, null, new SecureRandom());
                connection.setSSLSocketFactory(sc.getSocketFactory());
                conn = connection;
            } else {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                conn = connection;
            }
            // 设置超时间为3分钟
            conn.setReadTimeout(3 * 60 * 1000);
            // Connecting may take at most 3000 ms (3 s), far shorter than the read limit above.
            conn.setConnectTimeout(3000);
            // 防止屏蔽程序抓取而返回403错误
            conn.setRequestProperty("User-Agent",
                    "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");

            // Caller headers are set after the User-Agent, so a User-Agent entry in httpHeaders
            // replaces the default one.
            if (Objects.nonNull(httpHeaders) && !httpHeaders.isEmpty()) {
                httpHeaders.forEach((k, v) -> conn.setRequestProperty(k, v));
            }

            // 得到输入流
            try (InputStream inputStream = conn.getInputStream()) {
                // 获取字节数组
                byte[] getData = readInputStream(inputStream);
                try {
                    // Bodies under 4096 bytes or non-200 codes are logged as text; any error while
                    // checking or logging is swallowed so that the file is still saved.
                    int responseCode = conn.getResponseCode();
                    if ((null != getData && getData.length < 4096) || responseCode != 200) {
                        log.error("响应码：{}-响应报文:{}", responseCode, new String(getData));
                    }
                } catch (Throwable ignored) {
                }
                // 保存文件到本地
                saveFileByBytesInPath(savePath, fileName, getData);
            }
        } catch (Exception e) {
            throw new ReceiptException(e);
        }
    }


    /**
     * Copies the stream in 1024-byte chunks until end of stream and returns all bytes read; the
     * caller owns and closes the input stream, and an empty stream gives an empty array.
     */
    public static byte[] readInputStream(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int len = 0;
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        }
    }


    public static void saveFileByBytesInPath(String savePath, String fileName, byte[] bytes) {
        // The directory is created when missing, an existing file with the same name is
        // overwritten, and a failure to open or write it becomes ReceiptException.
        File saveDir = FileCommonUtils.getFileByPath(savePath);
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }
        File file = FileCommonUtils.getFileByPath(saveDir + File.separator + fileName);

        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes);
        } catch (Throwable e) {
            throw new ReceiptException(e);
        }
    }

}
