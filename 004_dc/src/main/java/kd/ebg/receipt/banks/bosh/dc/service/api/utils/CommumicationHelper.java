package kd.ebg.receipt.banks.bosh.dc.service.api.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

/**
 * Byte-level exchange with the signing tool and the logon servlet: the message goes out in the
 * communication encoding, and the whole answer (up to the end of the stream) comes back in it.
 */
public class CommumicationHelper {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(CommumicationHelper.class);

    /**
     * 通讯编码：银行登录参数 charset，未配置时为 GBK。
     */
    public static String getEncoding4Comm() {
        String charset = RequestContextUtils.getCharset();
        return StringUtils.isEmpty(charset) ? "GBK" : charset.trim();
    }

    public static byte[] getByte(String msg, String encoding) {
        try {
            return msg.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("不支持的字符编码：%s。",
                    "CommumicationHelper_0", "ebg-receipt-banks-bosh-dc"), encoding), e);
        }
    }

    /**
     * Writes the message, then reads the answer until the far side ends it and closes the answer
     * stream. The caller still owns the request stream.
     */
    public static String sendAndRecvMessage(IConnection conn, OutputStream outputStream, String msg) throws Exception {
        String encoding = getEncoding4Comm();
        logger.info("发送报文至{}：{}", conn.getUrl(), msg);
        outputStream.write(getByte(msg, encoding));
        outputStream.flush();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream inputStream = conn.getInputStream()) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                bytes.write(buffer, 0, len);
            }
        }
        String recvMsg = new String(bytes.toByteArray(), encoding);
        logger.info("接收报文：{}", recvMsg);
        return recvMsg;
    }
}
