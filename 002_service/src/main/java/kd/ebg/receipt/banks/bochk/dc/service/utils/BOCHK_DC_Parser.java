/*
 * Shared helpers for the bank's XML replies and file payloads. parseHead maps the Head/TxStatus
 * code to a BankResponse; the message comes from TxStatusType, or from a localized fallback that
 * embeds the raw code. Callers then compare that code with S. base64ToFile decodes a base64 string
 * and writes the bytes to a path. parsePGPMessage base64-decodes a payload and PGP-decrypts it
 * with the customer key from GetKeyStoreHelper, but only when is_need_pgp is true.
 */
package kd.ebg.receipt.banks.bochk.dc.service.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.sdk.ebg.trd.exception.SDKException;
import kd.sdk.ebg.trd.proxy.SDKPgpHelper;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.jdom2.Element;

public class BOCHK_DC_Parser {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(BOCHK_DC_Parser.class);

    public static BankResponse parseHead(Element root) {
        BankResponse rsp = new BankResponse();
        // The reply must contain Head, or the next line throws a NullPointerException.
        Element head = root.getChild("Head");
        String TxStatus = head.getChildTextTrim("TxStatus");
        rsp.setResponseCode(TxStatus);
        // An unknown or missing status makes the lookup return null, which leads to the fallback
        // message below.
        TxStatusType txStatusType = TxStatusType.getTxStatusTypeById(TxStatus);
        String TxStatusMsg = "";
        if (txStatusType != null)
            TxStatusMsg = txStatusType.getTypeMsg();
        else {
            // The raw status replaces the %s in the localized template, so a code with no matching
            // TxStatusType still appears in the message.
            TxStatusMsg = String.format(ResManager.loadKDString("\u8fd4\u56de\u975e\u6b63\u5e38\u54cd\u5e94\u7801%s\u3002", "BOCHK_DC_Parser_0", "ebg-receipt-banks-bochk-dc", new Object[0]), TxStatus);
        }
        rsp.setResponseMessage(TxStatusMsg);
        return rsp;

    }


    /**
     * Base64字符串转成文件流并存储在指定路径
     */
    public static boolean base64ToFile(String fileContent, String filepath) {

        logger.info("\u6b63\u5728\u4ece\u54cd\u5e94\u62a5\u6587\u4e2d\u63d0\u53d6zip\u6587\u4ef6...");
        File file = null;
        FileOutputStream out = null;
        ByteArrayInputStream in = null;
        try {
            // If the file is absent it is created first, but the result is only logged. The
            // FileOutputStream below creates or truncates the file in any case.
            file = FileCommonUtils.getFileByPath(filepath);
            if (!file.exists()) {
                boolean isCreate = file.createNewFile();
                logger.info("\u521b\u5efa\u6587\u4ef6\uff1a{}\uff0c\u662f\u5426\u6210\u529f\uff1a{}", filepath, isCreate);
            }
            // Commons Codec skips characters outside the base64 alphabet instead of throwing, so
            // malformed input produces fewer bytes, or none, rather than an error.
            byte[] bytes = Base64.decodeBase64(fileContent);
            in = new ByteArrayInputStream(bytes);
            // The bytes are copied in 1024-byte chunks. For example, 2500 bytes are written as
            // 1024, 1024 and then 452.
            byte[] buffer = new byte[1024];
            out = new FileOutputStream(file);
            int byteread = 0;
            while ((byteread = in.read(buffer)) != -1) {
                out.write(buffer, 0, byteread);
            }
            out.flush();
        } catch (IOException ioe) {
            // Only an IOException is caught and reported by returning false. The finally block
            // still closes both streams and logs completion.
            logger.error(ioe.getMessage());
            return false;
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
            logger.info("\u54cd\u5e94\u62a5\u6587\u4e2d\u63d0\u53d6zip\u6587\u4ef6\u5b8c\u6210");
        }
        return true;

    }


    /**
     * Returns the input unchanged unless decryption is switched on. Otherwise it returns the
     * decrypted text decoded with the request charset.
     */
    public static String parsePGPMessage(String base64Msg) {
        String needPgp = RequestContextUtils.getBankParameterValue("is_need_pgp");
        // Empty input, or an is_need_pgp value other than true in any case, returns the input as
        // is and skips the key lookup. For example, TRUE enables decryption.
        if (StringUtils.isEmpty(base64Msg) || !"true".equalsIgnoreCase(needPgp)) {
            return base64Msg;
        }
        byte[] buf = Base64.decodeBase64(base64Msg);
        String privateKey = GetKeyStoreHelper.getPgpPrivateKey("custom_pgp_private_key");
        // The passphrase must be set while decryption is on, since toCharArray is called on the
        // parameter value directly.
        char[] password = RequestContextUtils.getBankParameterValue("custom_pgp_private_key_ciper").toCharArray();
        try (InputStream in = new ByteArrayInputStream(buf);) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The private key text is turned into a stream with the request charset, and the
            // decrypted output is collected in memory.
            SDKPgpHelper.getInstance().decryptStream(in, out, IOUtils.toInputStream(privateKey, RequestContextUtils.getCharset()), password);
            return out.toString(RequestContextUtils.getCharset());
        } catch (SDKException | IOException e) {
            // SDKException and IOException are both rethrown as a service exception, so callers
            // handle one kind of failure.
            throw EBExceiptionUtil.serviceException(e);
        }
    }
}
