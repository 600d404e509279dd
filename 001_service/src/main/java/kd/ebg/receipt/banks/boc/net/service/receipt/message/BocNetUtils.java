package kd.ebg.receipt.banks.boc.net.service.receipt.message;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.utils.DownloadUtils;
import kd.ebg.receipt.common.utils.FileCommonUtils;

import org.jdom2.Element;

/**
 * BOC-NET message helpers: the message root and the file fetch from the B2E front end.
 */
public class BocNetUtils {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BocNetUtils.class);

    /**
     * Servlet of the B2E front end: POST = an XML transaction, GET with token and filename = the
     * statement or receipt file.
     */
    public static final String SERVLET_URI = "/B2EC/E2BServlet";

    /**
     * Root of every BOC-NET message: bocb2e version 100, locale zh_CN.
     */
    public static Element createRoot() {
        Element root = new Element("bocb2e");
        root.setAttribute("version", "100");
        root.setAttribute("security", "true");
        root.setAttribute("locale", "zh_CN");
        return root;
    }

    /**
     * Fetches a file the bank named in a reply (b2e0359 statement, b2e0500 receipt) from the front
     * end of the current bank login into savePath/saveName, with the login's token. Throws when
     * the front end does not serve the file.
     */
    public static void downloadFile(String token, String bankFileName, String savePath, String saveName) {
        if (EBGStringUtils.isEmpty(bankFileName)) {
            throw new ReceiptException(ResManager.loadKDString("银行未返回文件名。", "BocNetUtils_0", "ebg-receipt-banks-boc-net"));
        }
        String ip = RequestContextUtils.getBankParameterValue("ip");
        String port = RequestContextUtils.getBankParameterValue("exchangePort");
        String protocol = RequestContextUtils.getBankParameterValue("exchangeProtocol");
        String scheme = "HTTPS".equalsIgnoreCase(protocol) ? "https" : "http";
        String url;
        try {
            url = scheme + "://" + ip + ":" + port + SERVLET_URI
                    + "?token=" + URLEncoder.encode(token, StandardCharsets.UTF_8.name())
                    + "&filename=" + URLEncoder.encode(bankFileName, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new ReceiptException(e);
        }
        logger.info("中行B2E文件下载：{} -> {}", bankFileName, saveName);
        DownloadUtils.download(url, saveName, savePath);
        File saved = FileCommonUtils.getFileByPath(savePath + File.separator + saveName);
        if (!saved.exists() || saved.length() == 0) {
            throw new ReceiptException(String.format(ResManager.loadKDString("文件%s下载失败。", "BocNetUtils_1", "ebg-receipt-banks-boc-net"), bankFileName));
        }
    }
}
